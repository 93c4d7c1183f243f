/*
 * Builds the recording screen's animations as static helpers: property animators for shakes,
 * pulses, fades, slides and the record button, and view animations for frame-ratio and layout
 * transitions. animateButtons and animateModeSwitch read the shared offsets and scaleRatio, so
 * setOffsets has to run before them, and animateButtons does nothing while scaleRatio is 0, as
 * after resetOffsets. Both mode-button routines hand start and end translations and scales to
 * animateTranslateAndScale, which drops any call whose scale is NaN or positive infinity.
 * transitionFrame keeps startOffset between calls, so its result can depend on an earlier call
 * that began at 16:9.
 */
package com.torbelio.voice.recording;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;

import com.torbelio.library.percent.PercentRelativeLayout;
import com.torbelio.library.utils.ScreenUtils;
import com.torbelio.mike.R;
import com.torbelio.voice.config.RecordMode;
import com.solvifen.media.util.VideoSettings.FrameRatio;
import com.solvifen.util.ResourceUtils;

/** Provides functionality to perform scaling animations of views */
public class ViewTransitions {

    /** Positions of the mode buttons, used as translation offsets */
    public static float offsetA, offsetB, offsetC;
    /** The scale ratio used when a mode button changes between its sizes */
    public static float scaleRatio;
    /**
     * Left edge (landscape) or top edge (other orientations) of the start view, stored by
     * transitionFrame only when its start ratio is 16:9. It stays across calls and is 0 until the
     * first such call, so the 4:3 and 16:9 targets can read a value left by an earlier call.
     */
    private static float startOffset;
    /**
     * Animator listener that calls onAnimationDone() when the animation ends or is cancelled.
     */
    public static abstract class AnimationEndListener implements Animator.AnimatorListener{

        @Override
        public void onAnimationStart(Animator animator) {

        }

        @Override
        public void onAnimationEnd(Animator animator) {
            onAnimationDone();
        }

        /**
         * Cancel leads to onAnimationDone as well. Android's Animator.cancel() reports
         * onAnimationCancel and then onAnimationEnd, so one cancelled animation calls
         * onAnimationDone twice. The implementation in animateVisibilityWithDuration only sets a
         * visibility, and a second call leaves that visibility unchanged.
         */
        @Override
        public void onAnimationCancel(Animator animator) {
            onAnimationDone();
        }

        @Override
        public void onAnimationRepeat(Animator animator) {

        }

        public abstract void onAnimationDone();
    }
    /**
     * Set the positions of the mode buttons and the scale ratio
     * @param a position of the first button
     * @param b position of the second button
     * @param c position of the third button
     * @param l numerator of the scale ratio
     * @param s denominator of the scale ratio
     */
    public static void setOffsets(float a,float b,float c, float l,float s){
        // Stored in shared statics. animateButtons and animateModeSwitch use them as translations
        // relative to each button's layout position, and a later call replaces them for every
        // caller.
        offsetA = a;
        offsetB = b;
        offsetC = c;
        // Float division: with l = 100 and s = 180 the ratio is about 0.556, so a button scaled by
        // it is drawn at 100/180 of its size and one scaled by 1/scaleRatio at 1.8 times. An s of
        // 0 gives an infinite or NaN ratio instead of an exception.
        scaleRatio = l/s;
    }
    /**
     * Shakes two views horizontally.
     * @param viewA The first view to translate
     * @param viewB The second view to translate
     * @param listener that will receive the onAnimationEnd() call on completion
     */
    public static void animateTranslationX(View viewA, View viewB, AnimationEndListener listener) {
        // Read before the animators are built, so viewB's keyframes swing around, and finish at,
        // the translation it had when called. A viewB at translation 0 therefore does not move.
        final float distancePreviewViewIn = viewB.getTranslationX();
        // Screen width in pixels. viewA's swings are 15% and 12% of it, so on a 1080 px screen it
        // moves 162 px and then 129.6 px to the left.
        float width = ResourceUtils.getScreenSize().x;
        // Six keyframes make five equal segments. The repeated 0 holds viewA still for one segment
        // between the two swings, and it always ends at translation 0, whatever translation it
        // started with.
        ObjectAnimator translationAnimatorIn = ObjectAnimator.ofFloat(viewA, "translationX",
                0, -width * 0.15f, 0, 0, -width * 0.12f, 0);

        // Shake the second view around its current translation.
        ObjectAnimator previewAnimatorIn = ObjectAnimator.ofFloat(viewB, "translationX",
                distancePreviewViewIn, distancePreviewViewIn * 0.6f, distancePreviewViewIn,
                distancePreviewViewIn, distancePreviewViewIn * 0.68f, distancePreviewViewIn);

        AnimatorSet animSetIn = new AnimatorSet();
        // The set's duration overrides each child's, so both animators take 1500 ms and each of
        // the five segments lasts 300 ms, which keeps the two views in step.
        animSetIn.setDuration(1500);
        // Added before start so the listener also sees a cancel, which calls onAnimationDone as
        // described in AnimationEndListener.
        animSetIn.addListener(listener);
        animSetIn.play(translationAnimatorIn).with(previewAnimatorIn);
        animSetIn.start();
    }

    /** Resets the stored button offsets and scale ratio to zero. */
    public static void resetOffsets(){
        // Afterwards animateButtons returns without doing anything until setOffsets stores a
        // non-zero ratio. In animateModeSwitch the 1/scaleRatio scales become infinite, and
        // animateTranslateAndScale skips those calls.
        offsetA = 0;
        offsetB = 0;
        offsetC = 0;
        scaleRatio = 0;
    }


    /**
     * Returns a pulse animation that scales the view up and fades it.
     * @param view The View to animate.
     */
    public static AnimatorSet createPulseAnimation(final View view) {
        // Grows to 110% over 300 ms about the view's pivot, which is its centre unless the pivot
        // was changed.
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(view, "scaleX", 1, 1.1f);
        scaleX.setDuration(300);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(view, "scaleY", 1, 1.1f);
        scaleY.setDuration(300);
        // Five alpha keyframes over 1500 ms give four 375 ms segments: a rise to 0.9, a hold, then
        // a fall to 0.5 and to 0. The view ends transparent but keeps its place in the layout.
        ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(view, "alpha", 0.1f, 0.9f, 0.9f, 0.5f, 0f);
        alphaAnimator.setDuration(1500);

        // No set duration is given, so each child keeps its own and the whole pulse lasts 1500 ms.
        // The set is returned unstarted, and the caller starts, repeats or cancels it.
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(scaleY).with(scaleX).with(alphaAnimator);
        return animatorSet;
    }

    /**
     * Fades a view in from invisible to visible.
     * @param view The View to animate.
     * @param duration The duration of the fade in milliseconds.
     * @param listener AnimatorListener to listen for when the animation completes.
     *
     */
    private static ObjectAnimator fadeIn(View view, int duration,
                                        ObjectAnimator.AnimatorListener listener) {
        // Starts immediately and returns the running animator so a caller can cancel it. The alpha
        // jumps to 0 first, whatever it was, and the listener gets the end or cancel callbacks.
        ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(view, "alpha", 0f, 1f);
        alphaAnimator.setDuration(duration);
        alphaAnimator.addListener(listener);
        alphaAnimator.start();
        return alphaAnimator;
    }
    /**
     * Shrinks the first View and partly fades the second one.
     * @param view1 The first View to animate.
     * @param view2 the second View to animate
     */
    public static void shrinkToCorner(View view1, View view2, AnimationEndListener listener) {
        // view1 shrinks to 40% about its pivot, its centre unless changed, while view2 only dims
        // to alpha 0.7. Neither view is restored afterwards.
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(view1, "scaleX", 1, 0.4f);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(view1, "scaleY", 1, 0.4f);
        ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(view2, "alpha", 1f, 0.7f);
        AnimatorSet animatorSet = new AnimatorSet();
        // The shared 300 ms overrides the child durations, so all three end together before the
        // listener fires.
        animatorSet.setDuration(300);
        animatorSet.addListener(listener);
        animatorSet.play(scaleY).with(scaleX).with(alphaAnimator);
        animatorSet.start();
    }

    /**
     * Gradually displays or hides the View as shown or not
     * @param target The View to animate.
     * @param visible Animate presence or absence.
     * @return The use of animation
     */
    public static ObjectAnimator animateVisibility(final View target, final boolean visible) {
        // Uses 350 ms and GONE for hiding; animateVisibilityWithDuration does the work.
        return animateVisibilityWithDuration(target,
                350, visible, false);
    }
    /**
     * Gradually displays or hides the View as shown or not
     * @param target The View to animate.
     * @param duration The duration of the animation
     * @param visible Animate presence or absence.
     * @param invisibleOnHidden Use INVISIBLE instead of GONE when hiding
     * @return The use of animation
     */
    public static ObjectAnimator animateVisibilityWithDuration(final View target,
            final int duration, final boolean visible, final boolean invisibleOnHidden) {
        // Made visible before either fade so that fading out a GONE view is still drawn. The final
        // visibility is set only when the animator ends or is cancelled.
        target.setVisibility(View.VISIBLE);
        AnimationEndListener listener = new AnimationEndListener() {
            @Override
            public void onAnimationDone() {
                if (target == null) {
                    return;
                }
                // A hidden target keeps alpha 0 after this. Showing it again through a fade-in
                // restarts from 0, while plain setVisibility leaves it transparent.
                target.setVisibility(visible ? View.VISIBLE
                        : (invisibleOnHidden ? View.INVISIBLE : View.GONE));
            }
        };
        // Negative durations fall back to 500 ms. A duration of 0 is kept, and the change then
        // lands on the next animation frame.
        int animationDuration = (duration < 0 ? 500 : duration);
        return visible ? fadeIn(target, animationDuration, listener)
                : fadeOut(target, animationDuration, listener);
    }

    /**
     * Fades a view out from visible to hidden.
     * @param view The View to animate.
     * @param duration The duration of the fade in milliseconds.
     * @param listener AnimatorListener to listen for when the animation completes.
     */
    private static ObjectAnimator fadeOut(View view, int duration,
                                         ObjectAnimator.AnimatorListener listener) {
        // Same pattern as fadeIn in the other direction: starts at once from alpha 1 to 0, returns
        // the running animator, and reports the end or cancel to the listener.
        ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(view, "alpha", 1f, 0f);
        alphaAnimator.setDuration(duration);
        alphaAnimator.addListener(listener);
        alphaAnimator.start();
        return alphaAnimator;
    }

    /**
     * Translates view horizontally to its default position or one screen width away from it.
     * @param view that will be translate
     * @param away The position you want to translate the view to
     * @param duration The duration of a slide over the full screen width in milliseconds.
     * @return the duration actually used
     */
    public static int slideHorizontally(View view,boolean away,int duration) {
        float width = ResourceUtils.getScreenSize().x;
        float cur = view.getTranslationX();
        // Home is translation 0. Away is one screen width to the left, a negative translation, so
        // the view sits fully off screen.
        float target = !away ? 0: -1*width;
        // Scales the full-width duration by the share of the screen still to travel, using integer
        // arithmetic that truncates. With width 1080, a view at -540 returning home and duration
        // 300: 540 * 300 / 1080 = 150 ms. A view already at its target gets 0 ms.
        int Duration = Math.abs((int) (target - cur)) * duration / (int)width;
        ObjectAnimator translationAnimator = ObjectAnimator.ofFloat(view, "translationX",
                cur, target);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(translationAnimator);
        animatorSet.setDuration(Duration);
        animatorSet.start();
        // Returned so callers can time follow-up work after the slide ends.
        return Duration;
    }

    /**
     * Performs a transition from the start frame to an end frame.
     * @param activity the Activity
     * @param startView The View to start the transition with
     * @param endView The View to end the transition with
     * @param startFrameRatio The beginning frame ratio
     * @param endFrameRatio The ending frame ratio
     * @param duration The duration of the transition in milliseconds
     * @param orientation The orientation of the Activity
     * @return twice the duration
     */
    public static int transitionFrame(Activity activity, View startView, final View endView,
                               final FrameRatio startFrameRatio,
                               FrameRatio endFrameRatio, int duration, int orientation) {
        ScreenUtils.getDefaultDisplay(activity).getWidth();
        ScreenUtils.getDefaultDisplay(activity).getHeight();
        boolean isLandscape = (orientation == Configuration.ORIENTATION_LANDSCAPE) ;
        // Lays the end view over the start view by copying the start view's left, top, width and
        // height into its margins and size. The cast requires endView to sit in a
        // PercentRelativeLayout.
        PercentRelativeLayout.LayoutParams newParams =
                (PercentRelativeLayout.LayoutParams) endView.getLayoutParams();
        newParams.leftMargin = startView.getLeft();
        newParams.topMargin = startView.getTop();
        newParams.width = startView.getWidth();
        newParams.height = startView.getHeight();
        endView.setLayoutParams(newParams);
        endView.setVisibility(View.VISIBLE);
        Animation scaleInAnimation;
        // startOffset is refreshed only for a 16:9 start. For any other start it keeps the value
        // from an earlier call.
        if(startFrameRatio == FrameRatio.FRAME_16_9 ){
            startOffset = isLandscape?startView.getLeft(): startView.getTop();
        }
        // Each case scales only the long axis, X in landscape and Y otherwise, while the other
        // axis stays at 1 with its pivot at the middle (0.5). The pivot on the scaled axis, given
        // as a fraction of the view's size, decides which point stays fixed while the frame
        // changes length.
        switch (endFrameRatio) {
            case FRAME_1_1:
                if(startFrameRatio == FrameRatio.FRAME_4_3){
                    if (isLandscape) {
                        // Example: for a 1440x1080 start view in landscape, the pivot fraction is
                        // 1080 * 0.245 / (1440 - 1080) = 0.735. The point 1058.4 px from the left
                        // stays put while the width shrinks to 0.75.
                        scaleInAnimation = new ScaleAnimation(
                                1f, 0.75f, 1f, 1f, Animation.RELATIVE_TO_SELF,
                                newParams.height * 0.245f / (newParams.width - newParams.height),
                                Animation.RELATIVE_TO_SELF, 0.5f);
                    }else{
                        scaleInAnimation = new ScaleAnimation(
                                1f, 1f, 1f, 0.75f, Animation.RELATIVE_TO_SELF,
                                0.5f, Animation.RELATIVE_TO_SELF,
                                newParams.width * 0.245f / (newParams.height - newParams.width));
                    }
                }else {
                    // Any start other than 4:3 reaches this branch, including 1:1 and 16:9. The
                    // margin copied from the start view is subtracted before dividing, so the
                    // view's position on screen moves the pivot.
                    if (isLandscape) {
                        scaleInAnimation = new ScaleAnimation(
                                1f, 0.5625f, 1f, 1f, Animation.RELATIVE_TO_SELF,
                                (newParams.height * 0.245f - newParams.leftMargin) / (newParams.width - newParams.height),
                                Animation.RELATIVE_TO_SELF, 0.5f);
                    }else{
                        scaleInAnimation = new ScaleAnimation(
                                1f, 1f, 1f, 0.5625f, Animation.RELATIVE_TO_SELF,
                                0.5f, Animation.RELATIVE_TO_SELF,
                                (newParams.width * 0.245f - newParams.topMargin) / (newParams.height - newParams.width));
                    }
                }
                break;
            case FRAME_4_3:
                if(startFrameRatio == FrameRatio.FRAME_16_9){
                    if (isLandscape) {
                        // The start is 16:9 in this branch, so startOffset was just stored by this
                        // same call from the start view's left or top.
                        scaleInAnimation = new ScaleAnimation(
                                1f, 0.75f, 1f, 1f, Animation.RELATIVE_TO_SELF,
                                (0 - startOffset) / (float)(newParams.width - newParams.height * 1.3333334f),
                                Animation.RELATIVE_TO_SELF, 0.5f);
                    }else {
                        scaleInAnimation = new ScaleAnimation(
                                1f, 1f, 1f, 0.75f, Animation.RELATIVE_TO_SELF,
                                0.5f, Animation.RELATIVE_TO_SELF,
                                (0 - startOffset) / (float)(newParams.height - newParams.width * 1.3333334f));
                    }
                }else{
                    if (isLandscape) {
                        // The landscape pivot here is a fixed fraction and does not depend on the
                        // view's size. The portrait branch below derives its pivot from the width
                        // instead.
                        scaleInAnimation = new ScaleAnimation(
                                1f, 1.3333334f, 1f, 1f, Animation.RELATIVE_TO_SELF,
                                0.74399996f,
                                Animation.RELATIVE_TO_SELF, 0.5f);
                    }else{
                        scaleInAnimation = new ScaleAnimation(
                                1f, 1f, 1f, 1.3333334f, Animation.RELATIVE_TO_SELF,
                                0.5f, Animation.RELATIVE_TO_SELF,
                                (float)(newParams.width * 0.245f) / (float)(newParams.width * 1.3333334f - newParams.width));
                    }
                }
                break;
            case FRAME_16_9:
                if(startFrameRatio == FrameRatio.FRAME_4_3){
                    if (isLandscape) {
                        // The start is 4:3 here, so this call did not update startOffset. It holds
                        // the value from the last call that began at 16:9, or 0 if none has.
                        scaleInAnimation = new ScaleAnimation(
                                1f, 1.3333334f, 1f, 1f, Animation.RELATIVE_TO_SELF,
                                (0 - startOffset) / (float)(newParams.height * 1.7777778f - newParams.height * 1.3333334f),
                                Animation.RELATIVE_TO_SELF, 0.5f);
                    }else{
                        scaleInAnimation = new ScaleAnimation(
                                1f, 1f, 1f, 1.3333334f, Animation.RELATIVE_TO_SELF,
                                0.5f, Animation.RELATIVE_TO_SELF,
                                (0 - startOffset) / (float)(newParams.width * 1.7777778f - newParams.width * 1.3333334f));
                    }
                }else {
                    // A 16:9 start refreshed startOffset in this call. A 1:1 start uses the value
                    // from an earlier call.
                    if (isLandscape) {
                        scaleInAnimation = new ScaleAnimation(
                                1f, 1.7777778f, 1f, 1f, Animation.RELATIVE_TO_SELF,
                                (float)(newParams.height * 0.245f - startOffset) / (float)(newParams.width * 1.7777778f - newParams.height),
                                Animation.RELATIVE_TO_SELF, 0.5f);
                    }else{
                        scaleInAnimation = new ScaleAnimation(
                                1f, 1f, 1f, 1.7777778f, Animation.RELATIVE_TO_SELF,
                                0.5f, Animation.RELATIVE_TO_SELF,
                                (float)(newParams.width * 0.245f - startOffset) / (float)(newParams.height * 1.7777778f - newParams.width));
                    }
                }
                break;
            default:
                // Any other end ratio stretches the height to 1.3333334 about the top edge (pivot
                // Y 0), in either orientation.
                scaleInAnimation = new ScaleAnimation(
                        1f, 1f, 1f, 1.3333334f, Animation.RELATIVE_TO_SELF, 0.5f,
                        Animation.RELATIVE_TO_SELF, 0f);
        }
        // The scale runs from 0 to duration. The fade waits for duration and then lasts 2 *
        // duration, so the end view is fully transparent at 3 * duration. The value returned is 2
        // * duration.
        scaleInAnimation.setDuration(duration);

        AlphaAnimation alphaAnimation = new AlphaAnimation(1f, 0f);
        alphaAnimation.setStartOffset(duration);
        alphaAnimation.setDuration(duration * 2L);

        // Sharing the interpolator makes both children use the set's default. No fillAfter is set,
        // so once the set ends the view is drawn again at scale 1 and alpha 1 in its copied
        // layout.
        AnimationSet animationSet = new AnimationSet(true /* shareInterpolator */);
        animationSet.addAnimation(scaleInAnimation);
        animationSet.addAnimation(alphaAnimation);
        endView.startAnimation(animationSet);
        return duration * 2;
    }

    /**
     * Performs a transition from the start frame to an end frame.
     * @param view The View to start the transition with
     * @param lpSmallButton The beginning frame layout params
     * @param lpBigButton The ending frame layout params
     * @param duration The duration of the transition in milliseconds
     * @param orientation The orientation of the Activity
     * @return three times the duration
     */
    public static int transitionToLayout(final View view,
                                        final PercentRelativeLayout.LayoutParams lpSmallButton,
                                        final PercentRelativeLayout.LayoutParams lpBigButton,
                                        int duration, int orientation) {
        boolean isLandscape = (orientation == Configuration.ORIENTATION_LANDSCAPE) ;

        // The view is first laid out in the small button's box. A scale animation then draws it
        // growing toward the big button's box without changing that layout.
        PercentRelativeLayout.LayoutParams newParams =
                (PercentRelativeLayout.LayoutParams) view.getLayoutParams();
        newParams.leftMargin = lpSmallButton.leftMargin;
        newParams.topMargin = lpSmallButton.topMargin;
        newParams.width = lpSmallButton.width;
        newParams.height = lpSmallButton.height;

        view.setLayoutParams(newParams);
        view.setVisibility(View.VISIBLE);

        Animation scaleInAnimation;
        if (isLandscape) {
            // The pivot keeps the left edge landing on the big button's margin. Example: small
            // width 100 at margin 200, big width 180 at margin 160: the scale is 1.8 and the pivot
            // (160 - 200) / (100 - 180) = 0.5, i.e. 50 px, so the left edge moves to 200 + 50 - 50
            // * 1.8 = 160. Equal widths make the divisor 0 and the pivot infinite or NaN.
            scaleInAnimation = new ScaleAnimation(
                    1f, (lpBigButton.width * 1f)/(lpSmallButton.width*1f), 1f, 1f, Animation.RELATIVE_TO_SELF,
                    (lpBigButton.leftMargin-lpSmallButton.leftMargin)*1f/(lpSmallButton.width - lpBigButton.width), Animation.RELATIVE_TO_SELF, 0.5f);
        }else{
            // Same construction on the vertical axis, using heights and top margins in place of
            // widths and left margins.
            scaleInAnimation = new ScaleAnimation(
                    1f, 1f, 1f,(lpBigButton.height*1f)/(lpSmallButton.height*1f), Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, (lpBigButton.topMargin - lpSmallButton.topMargin)*1f/(lpSmallButton.height- lpBigButton.height));
        }

        scaleInAnimation.setDuration(duration);

        // The fade starts once the scale ends and lasts 2 * duration, so everything is finished at
        // 3 * duration, which is the value returned.
        AlphaAnimation alphaAnimation = new AlphaAnimation(1f, 0f);
        alphaAnimation.setStartOffset(duration);
        alphaAnimation.setDuration(duration * 2);

        AnimationSet animationSet = new AnimationSet(true /* shareInterpolator */);
        animationSet.addAnimation(scaleInAnimation);
        animationSet.addAnimation(alphaAnimation);

        // Only the drawing changes. After the animation the layout stays at the small button's
        // box, and the view is drawn opaque again because no fillAfter is set.
        view.startAnimation(animationSet);

        return duration * 3;
    }


    /**
     * Sets the icon of the large record button and moves it between its large and small
     * positions, then hides it and shows the small button when it became small.
     */
    public static synchronized  void updateRecordButton(final String sessionUri,
                                            final ImageView largeButton,
                                            final View parentView,
                                            final ImageView smallButton,
                                            final RecordMode recordMode,
                                            final int duration, boolean useSmallButton,
                                            boolean showEnd,boolean geekMode,boolean geekVideo,
                                            int orientation){
        // The method is synchronized on the class, which only serialises setting up the animation;
        // the animation itself runs later. The large button is shown here because the end listener
        // always hides it again.
        largeButton.setVisibility(View.VISIBLE);
        // Shrinking runs the scale from 1 to 0.5555556, and growing runs it the other way.
        float scale1 = 0.5555556f,scale2 = 1f;
        if(useSmallButton){
            scale1 = 1.0f;
            scale2 = 0.5555556f;
        }
        int small_record = R.mipmap.btn_record_small;
        int start = R.mipmap.btn_start;
        // Icon precedence: geek mode first, with a video or record icon, then VLOG, then
        // INTERVIEW, then any other mode. In each case an empty or null sessionUri gives the start
        // icon, and otherwise useSmallButton picks the small or large variant.
        if(geekMode){
            if(geekVideo){
                if(TextUtils.isEmpty(sessionUri)){
                    start = R.mipmap.btn_start;
                }else{
                    start = useSmallButton ? R.mipmap.btn_geek_video_small : R.mipmap.btn_geek_video;
                }
                largeButton.setImageResource(start);
            } else {
                if(TextUtils.isEmpty(sessionUri)){
                    start = R.mipmap.btn_start;
                }else{
                    start = useSmallButton ? small_record : R.mipmap.btn_record;
                }
                largeButton.setImageResource(start);
            }
        } else if(recordMode== RecordMode.VLOG){
            if(TextUtils.isEmpty(sessionUri)){
                start = R.mipmap.btn_start;
            }else{
                start = useSmallButton ? R.mipmap.btn_video_small : R.mipmap.btn_video_s;
            }
            largeButton.setImageResource(start);
        } else if(recordMode== RecordMode.INTERVIEW){
            if(TextUtils.isEmpty(sessionUri)){
                start = R.mipmap.btn_start;
            }else{
                start = useSmallButton ? R.mipmap.btn_interview_small : R.mipmap.btn_interview_s;
            }
            largeButton.setImageResource(start);
        } else{
            if(TextUtils.isEmpty(sessionUri)){
                start = R.mipmap.btn_start;
            }else{
                start = useSmallButton ? small_record : R.mipmap.btn_record;
            }
            largeButton.setImageResource(start);
        }
        // showEnd replaces whichever icon was chosen above.
        if(showEnd){
            start = useSmallButton ? R.mipmap.btn_end_small : R.mipmap.btn_end;
            largeButton.setImageResource(start);
        }
        ObjectAnimator translationAnimator;
        // Landscape moves along X and other orientations along Y, between translation 0 and the
        // parent's size minus the button's. With a 1000 px parent and a 200 px button, shrinking
        // runs 0 to 800 and growing 800 to 0. Views that are not laid out report 0, which gives no
        // travel.
        if(orientation == Configuration.ORIENTATION_LANDSCAPE) {
            translationAnimator = ObjectAnimator.ofFloat(largeButton, "translationX",
                    useSmallButton ? 0: parentView.getWidth() - largeButton.getWidth(),
                    useSmallButton ? parentView.getWidth() - largeButton.getWidth(): 0);
        }else {
            translationAnimator = ObjectAnimator.ofFloat(largeButton, "translationY",
                    useSmallButton ? 0: parentView.getHeight() - largeButton.getHeight(),
                    useSmallButton ? parentView.getHeight() - largeButton.getHeight() : 0);
        }
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(largeButton, "scaleX", scale1,scale2);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(largeButton, "scaleY", scale1, scale2);
        AnimatorSet set = new AnimatorSet();
        // The translation and both scales share the duration and start together.
        set.setDuration(duration);
        set.playTogether(translationAnimator,scaleX,scaleY);

        set.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                // When growing, the small button is hidden at the start so that only the large one
                // shows while it moves.
                boolean startsShow = !useSmallButton;
                if (startsShow)   smallButton.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // The large button is hidden at every end, and the small one is shown only after a
                // shrink. Android also calls onAnimationEnd after a cancel, so this runs in that
                // case too.
                if (useSmallButton) smallButton.setVisibility(View.VISIBLE);
                largeButton.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        set.start();


    }

    /**
     * Sets the icons of the mode buttons and moves them to the positions of the next mode.
     * The translations and scales are applied without duration.
     */
    public static void animateButtons(final ImageView aButton,final ImageView bButton,final ImageView boButton,final ImageView cButton,
                                      final RecordMode currentMode,final RecordMode nextMode,
                                      String url,boolean isRecording,boolean vlogReferMode,final int orientation){
        // Nothing happens until setOffsets has stored a non-zero ratio. Every call below passes
        // duration 0, so each button jumps to its end translation and scale on the next animation
        // frame, and only the end values stay visible.
        if (ViewTransitions.scaleRatio == 0)
            return;
        int s_record = R.mipmap.btn_record_small;
        int record = R.mipmap.btn_record;
        int start = R.mipmap.btn_start;
        // While recording, aButton is hidden and disabled, and cButton only gets an icon. Ending
        // at offsetC - offsetB or offsetB - offsetC moves boButton and bButton onto each other's
        // slots, and the scales scaleRatio and 1/scaleRatio swap their sizes.
        if(isRecording){
            aButton.setVisibility(View.INVISIBLE);
            aButton.setEnabled(false);
            // An empty or null url shows start icons and returns both buttons to translation 0 and
            // scale 1.
            if(TextUtils.isEmpty(url)) {
                boButton.setImageResource(R.mipmap.btn_record_unchecked);
                bButton.setImageResource(R.mipmap.btn_start);
                cButton.setImageResource(R.mipmap.btn_start);
                animateTranslateAndScale(boButton, offsetB - offsetC, 0, 1f / (ViewTransitions.scaleRatio), 1f, orientation, 0);
                animateTranslateAndScale(bButton, offsetC -offsetB, 0, ViewTransitions.scaleRatio, 1f, orientation, 0);
                return ;
            }
            if (!vlogReferMode) {
                start = TextUtils.isEmpty(url)? R.mipmap.btn_start :  record ;
                boButton.setImageResource(start);
                bButton.setImageResource(R.mipmap.btn_geek_video_unchecked);
                cButton.setImageResource(R.mipmap.btn_record_small);

                animateTranslateAndScale(boButton, 0, offsetB - offsetC, 1f, 1f / (ViewTransitions.scaleRatio), orientation, 0);
                animateTranslateAndScale(bButton, 0, offsetC - offsetB, 1f, ViewTransitions.scaleRatio, orientation, 0);
            } else {
                // In vlogReferMode both buttons return to 0 and scale 1 with the geek video icons.
                // boButton's icon is left as it was.
                bButton.setImageResource(TextUtils.isEmpty(url) ? R.mipmap.btn_start: R.mipmap.btn_geek_video);
                cButton.setImageResource( R.mipmap.btn_geek_video_small );

                animateTranslateAndScale(boButton, offsetB - offsetC, 0, 1f / (ViewTransitions.scaleRatio), 1f, orientation, 0);
                animateTranslateAndScale(bButton, offsetC- offsetB, 0, ViewTransitions.scaleRatio, 1f, orientation, 0);
            }
            return;
        }
        // When not recording, the end positions depend on currentMode and nextMode. Example with
        // offsetA = 100, offsetB = 400, offsetC = 700 and currentMode RECORD: aButton ends at
        // translation 400 and boButton at -600 (offsetA - offsetC).
        if (nextMode != RecordMode.VLOG) {
            // Only the INTERVIEW, RECORD and VLOG current modes are handled here. Any other value
            // leaves icons and positions untouched.
            if (currentMode == RecordMode.INTERVIEW) {
                bButton.setImageResource(R.mipmap.btn_video_unselected);
                boButton.setImageResource(TextUtils.isEmpty(url) ? R.mipmap.btn_start : record);
                cButton.setImageResource(TextUtils.isEmpty(url) ? R.mipmap.btn_start : s_record);

                animateTranslateAndScale(boButton, 0, offsetB - offsetC, 1f, 1f / (ViewTransitions.scaleRatio), orientation, 0);
                animateTranslateAndScale(bButton, 0, offsetC - offsetB, 1f, ViewTransitions.scaleRatio, orientation, 0);
                animateTranslateAndScale(aButton, 0, 0, 1f,  1f, orientation, 0);
            } else if (currentMode == RecordMode.RECORD) {
                bButton.setImageResource(R.mipmap.btn_video_unselected);
                boButton.setImageResource(R.mipmap.btn_record_unchecked);
                cButton.setImageResource(!TextUtils.isEmpty(url) ? R.mipmap.btn_interview_small : start);

                animateTranslateAndScale(aButton, 0, offsetB , 1f,  1f / (ViewTransitions.scaleRatio), orientation, 0);
                animateTranslateAndScale(bButton, 0, offsetC - offsetB, 1f, ViewTransitions.scaleRatio, orientation, 0);
                animateTranslateAndScale(boButton, 0, offsetA - offsetC, 1f, 1f, orientation, 0);
            } else if (currentMode == RecordMode.VLOG){
                if (nextMode == RecordMode.INTERVIEW) {
                    bButton.setImageResource(R.mipmap.btn_video_unselected);
                    boButton.setImageResource(R.mipmap.btn_record_unchecked);
                    cButton.setImageResource(!TextUtils.isEmpty(url) ? R.mipmap.btn_interview_small : start);

                    animateTranslateAndScale(bButton, 0, offsetA - offsetB, 1f, ViewTransitions.scaleRatio, orientation, 0);
                    animateTranslateAndScale(aButton, 0, offsetB - offsetA, 1f, 1f / (ViewTransitions.scaleRatio), orientation, 0);
                    animateTranslateAndScale(boButton, 0, 0, 1f,  1f, orientation, 0);
                } else {
                    bButton.setImageResource(R.mipmap.btn_video_unselected);
                    boButton.setImageResource(TextUtils.isEmpty(url) ? R.mipmap.btn_start : record);
                    cButton.setImageResource(TextUtils.isEmpty(url) ? R.mipmap.btn_start : s_record);

                    animateTranslateAndScale(bButton, 0, offsetA - offsetB, 1f, ViewTransitions.scaleRatio, orientation, 0);
                    animateTranslateAndScale(boButton, 0, offsetB - offsetC, 1f, 1f / (ViewTransitions.scaleRatio), orientation, 0);
                    animateTranslateAndScale(aButton, 0, offsetC - offsetA, 1f,  1f, orientation, 0);
                }
            }
        } else {
            bButton.setImageResource(TextUtils.isEmpty(url) ? R.mipmap.btn_start : R.mipmap.btn_video_s);
            cButton.setImageResource(!TextUtils.isEmpty(url) ? R.mipmap.btn_video_small : start);

            boButton.setImageResource(R.mipmap.btn_record_unchecked);

            // Unless leaving INTERVIEW, aButton ends at offsetC - offsetA and boButton at offsetA
            // - offsetC, which swaps those two slots, while bButton stays at 0. Leaving INTERVIEW
            // returns all three to 0 and scale 1.
            if (currentMode != RecordMode.INTERVIEW) {
                animateTranslateAndScale(aButton, 0, offsetC - offsetA, 1f, 1f, orientation, 0);
                animateTranslateAndScale(bButton, 0, 0, 1f, 1f, orientation, 0);
                animateTranslateAndScale(boButton, 0, offsetA - offsetC, 1f, 1f, orientation, 0);
            } else {
                animateTranslateAndScale(bButton, offsetC - offsetB, 0, ViewTransitions.scaleRatio,1f, orientation, 0);
                animateTranslateAndScale(boButton, offsetB - offsetC, 0,ViewTransitions.scaleRatio == 0?0: 1f / (ViewTransitions.scaleRatio), 1f, orientation, 0);
                animateTranslateAndScale(aButton, offsetB - offsetC, 0,ViewTransitions.scaleRatio == 0?0:  1f / (ViewTransitions.scaleRatio), 1f, orientation, 0);
            }
        }

    }



    /**
     * Sets the icons of the mode buttons and animates them when the record mode changes
     * @param aButton interview button
     * @param bButton vlog button
     * @param boButton record button
     * @param currentMode current record mode
     * @param nextMode  target record mode
     * @param parent   record mode compared with the target when not recording
     *@param duration animation duration time
     *@param isRecoding   recording realtime session
     *@param vlogReferMode selects the active icons instead of the start icon
     *@param newGeekVideo new update is geek video mode
     *@param geekMode update is geek mode
     *@param orientation update is Orientation
     */
    public static void animateModeSwitch(final ImageView aButton,final ImageView bButton,final ImageView boButton,
                                         final RecordMode currentMode,final RecordMode nextMode,final RecordMode parent,
                                         int duration,boolean isRecoding, boolean vlogReferMode,
                                         boolean geekMode, boolean newGeekVideo,int orientation) {

        int record = R.mipmap.btn_record;
        // Geek mode ignores the modes and only swaps bButton and boButton. newGeekVideo brings
        // both back to 0 and scale 1. Otherwise bButton ends at offsetC - offsetB scaled by
        // scaleRatio, and boButton at offsetB - offsetC scaled by 1/scaleRatio.
        if (geekMode) {
            if (newGeekVideo){
                bButton.setImageResource(R.mipmap.btn_geek_video) ;
                boButton.setImageResource(R.mipmap.btn_record_unchecked);
                animateTranslateAndScale(bButton, offsetC -offsetB, 0,ViewTransitions.scaleRatio, 1f,  orientation, duration);
                animateTranslateAndScale(boButton, offsetB - offsetC, 0,1f / ViewTransitions.scaleRatio, 1f, orientation, duration);
            } else {
                bButton.setImageResource(R.mipmap.btn_geek_video_unchecked) ;
                boButton.setImageResource(record);
                animateTranslateAndScale(bButton, 0,offsetC -offsetB, 1f,ViewTransitions.scaleRatio,  orientation, duration);
                animateTranslateAndScale(boButton, 0,offsetB - offsetC, 1f,  1f / ViewTransitions.scaleRatio,  orientation, duration);
            }
            return ;
        }
        int v_start = R.mipmap.btn_video_s;
        // While recording, the pair is chosen from currentMode, otherwise from parent. The checks
        // are separate ifs over distinct mode pairs, so at most one runs, and equal or unlisted
        // modes animate nothing.
        if (isRecoding) {
            if (currentMode == RecordMode.INTERVIEW && nextMode == RecordMode.VLOG) { //面访到日志
                bButton.setImageResource(R.mipmap.btn_video_unselected);
                // aButton grows from 1 to 1/scaleRatio while moving to offsetB - offsetA. With
                // scaleRatio 0.556 it ends at 1.8 times its size, and bButton shrinks to 0.556 on
                // aButton's old slot.
                animateTranslateAndScale(aButton, 0,offsetB - offsetA, 1f,  1.0f / ViewTransitions.scaleRatio,   orientation, duration);
                animateTranslateAndScale(bButton, 0, offsetA - offsetB, 1f,  ViewTransitions.scaleRatio,  orientation, duration);
            }
            if (currentMode == RecordMode.INTERVIEW && nextMode == RecordMode.RECORD) { //面访到记录
                boButton.setImageResource(R.mipmap.btn_record_unchecked);
                animateTranslateAndScale(aButton, 0,offsetB - offsetA, 1f,  1f / ViewTransitions.scaleRatio,  orientation, duration);
                animateTranslateAndScale(boButton, offsetB - offsetC, -offsetC, 1f / ViewTransitions.scaleRatio, 1f,  orientation, duration);
            }
            if (currentMode == RecordMode.VLOG && nextMode == RecordMode.RECORD) { //日志到记录
                if (vlogReferMode) {
                    bButton.setImageResource(R.mipmap.btn_video_s);
                } else {
                    bButton.setImageResource(R.mipmap.btn_start);
                }
                boButton.setImageResource(R.mipmap.btn_record_unchecked);
                // Start values pick up where an earlier switch left the view: bButton begins at
                // offsetA - offsetB and scaleRatio, which is where the INTERVIEW-to-VLOG case
                // above ends it.
                animateTranslateAndScale(bButton, offsetA - offsetB, 0, ViewTransitions.scaleRatio,  1f,  orientation, duration);
                animateTranslateAndScale(boButton, offsetB - offsetC, offsetA - offsetC, 1f / ViewTransitions.scaleRatio,  1f,  orientation, duration);
            }
            if (currentMode == RecordMode.VLOG && nextMode == RecordMode.INTERVIEW) { //日志到面访
                if (!vlogReferMode) {
                    bButton.setImageResource(R.mipmap.btn_start);
                } else {
                    bButton.setImageResource(v_start);
                }
                animateTranslateAndScale(bButton, offsetA - offsetB, 0, ViewTransitions.scaleRatio,  1f,  orientation, duration);
                animateTranslateAndScale(aButton, offsetB - offsetA, 0, 1f / ViewTransitions.scaleRatio, 1f,  orientation, duration);
            }
            if (currentMode == RecordMode.RECORD && nextMode == RecordMode.INTERVIEW) { //记录到面访
                if (vlogReferMode) {
                    boButton.setImageResource(R.mipmap.btn_record);
                } else {
                    boButton.setImageResource(R.mipmap.btn_start);
                }
                animateTranslateAndScale(boButton, offsetA - offsetC, offsetB- offsetC ,  1f, 1f / ViewTransitions.scaleRatio,  orientation, duration);
                animateTranslateAndScale(aButton, offsetB - offsetA, 0, 1f / ViewTransitions.scaleRatio, 1f,  orientation, duration);
            }
            if (currentMode == RecordMode.RECORD && nextMode == RecordMode.VLOG) { //记录到日志
                if (!vlogReferMode) {
                    boButton.setImageResource(R.mipmap.btn_start);
                } else {
                    boButton.setImageResource(record);
                }
                bButton.setImageResource( R.mipmap.btn_video_unselected);

                animateTranslateAndScale(boButton, offsetA - offsetC, offsetB - offsetC, 1f, 1f / ViewTransitions.scaleRatio,  orientation, duration);
                animateTranslateAndScale(bButton, 0, offsetA  - offsetB, 1f,  ViewTransitions.scaleRatio, orientation, duration);
            }
        } else {
            if (parent == RecordMode.INTERVIEW && nextMode == RecordMode.VLOG) { //面访到日志
                if (vlogReferMode) {
                    aButton.setImageResource(R.mipmap.btn_interview_s);
                } else {
                    aButton.setImageResource(R.mipmap.btn_start);
                }
                bButton.setImageResource(R.mipmap.btn_video_unselected);
                // aButton starts at offsetC - offsetA, where the VLOG-to-INTERVIEW and
                // RECORD-to-INTERVIEW cases below leave it, and ends at offsetB - offsetA.
                animateTranslateAndScale(aButton, offsetC - offsetA, offsetB- offsetA ,  1f, 1f / ViewTransitions.scaleRatio,  orientation, duration);
                animateTranslateAndScale(bButton, 0, offsetC - offsetB, 1f,  ViewTransitions.scaleRatio,  orientation, duration);
            }
            if (parent == RecordMode.INTERVIEW && nextMode == RecordMode.RECORD) { //面访到记录
                boButton.setImageResource(R.mipmap.btn_record_unchecked);
                animateTranslateAndScale(aButton, offsetC - offsetA, offsetB- offsetA ,  1f, 1f / ViewTransitions.scaleRatio,  orientation, duration);
                animateTranslateAndScale(boButton, offsetB - offsetC, 0, 1f / ViewTransitions.scaleRatio, 1f, orientation, duration);
            }
            if (parent == RecordMode.VLOG && nextMode == RecordMode.RECORD) { //日志到记录
                if (vlogReferMode) {
                    bButton.setImageResource(R.mipmap.btn_video_s);
                } else {
                    bButton.setImageResource(R.mipmap.btn_start);
                }
                boButton.setImageResource( R.mipmap.btn_record_unchecked);
                animateTranslateAndScale(bButton,  offsetC - offsetB, 0, ViewTransitions.scaleRatio, 1f,  orientation, duration);
                animateTranslateAndScale(boButton, offsetB - offsetC, 0,  1f / ViewTransitions.scaleRatio, 1f,  orientation, duration);
            }
            if (parent == RecordMode.VLOG && nextMode == RecordMode.INTERVIEW) { //日志到面访
                if (!vlogReferMode) {
                    bButton.setImageResource(R.mipmap.btn_start);
                } else {
                    bButton.setImageResource(v_start);
                }
                animateTranslateAndScale(bButton,  offsetC - offsetB, 0, ViewTransitions.scaleRatio,   1f,  orientation, duration);
                animateTranslateAndScale(aButton, offsetB - offsetA, offsetC - offsetA ,  1f / ViewTransitions.scaleRatio, 1f,  orientation, duration);
            }
            if (parent == RecordMode.RECORD && nextMode == RecordMode.INTERVIEW) { //记录到面访
                if (vlogReferMode) {
                    boButton.setImageResource(R.mipmap.btn_record);
                } else {
                    boButton.setImageResource(R.mipmap.btn_start);
                }
                animateTranslateAndScale(boButton, 0, offsetB - offsetC,  1f, 1f / ViewTransitions.scaleRatio,  orientation, duration);
                animateTranslateAndScale(aButton, offsetB - offsetA, offsetC - offsetA , 1f / ViewTransitions.scaleRatio, 1f, orientation, duration);
            }
            if (parent == RecordMode.RECORD && nextMode == RecordMode.VLOG) { //记录到日志
                if (vlogReferMode) {
                    boButton.setImageResource(R.mipmap.btn_record);
                } else {
                    boButton.setImageResource(R.mipmap.btn_start);
                }
                bButton.setImageResource(R.mipmap.btn_video_unselected);
                animateTranslateAndScale(boButton, 0, offsetB - offsetC,  1f,  1f / ViewTransitions.scaleRatio,  orientation, duration);
                animateTranslateAndScale(bButton, 0, offsetC - offsetB, 1f,  ViewTransitions.scaleRatio, orientation, duration);
            }
        }

    }

    /**
     * Translates and scales a view together; skipped when a scale is NaN or infinite.
     * Landscape orientation translates along Y, any other value along X.
     */
    private static void animateTranslateAndScale(View view, float startTranslation, float endTranslation, float startScale, float endScale, int orientation, int duration){
        // 1f / 0 from a zero scaleRatio is positive infinity, which exceeds Float.MAX_VALUE. That
        // value, or a NaN, makes the call return without touching the view.
        if (startScale > Float.MAX_VALUE || endScale > Float.MAX_VALUE || Float.isNaN(startScale) || Float.isNaN(endScale) )
            return;
        ObjectAnimator translationAnimatorIn;
        if(orientation == Configuration.ORIENTATION_LANDSCAPE){
            translationAnimatorIn = ObjectAnimator.ofFloat(view, "translationY",
                    startTranslation, endTranslation);
        }else{
            translationAnimatorIn = ObjectAnimator.ofFloat(view, "translationX",
                    startTranslation, endTranslation);
        }
        // X and Y get the same values, so the view scales uniformly about its pivot.
        ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(view, "scaleX", startScale, endScale);
        ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(view, "scaleY", startScale, endScale);
        AnimatorSet animSetIn = new AnimatorSet();
        // A duration of 0, as animateButtons passes, applies the end values on the next animation
        // frame. The translation and both scales start together and share the duration.
        animSetIn.setDuration(duration);
        animSetIn.playTogether(translationAnimatorIn, scaleXAnimator, scaleYAnimator);
        animSetIn.start();
    }




    /**
     * alpha fade the view, then hide it.
     * @param target that will be fade.
     * @param disappearPercent the starting alpha.
     * @param defaultValue the ending alpha.
     * @param duration The duration of the fade in milliseconds.
     */
    public static int fadeAlpha(final View target, float disappearPercent, float defaultValue, int duration){
        // A view animation that only changes how the view is drawn. The view's own alpha property
        // is left as it was.
        AlphaAnimation alphaAnimation = new AlphaAnimation(disappearPercent, defaultValue);
        alphaAnimation.setDuration(duration);

        alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                // Without fillAfter the view would be drawn at full alpha again after the fade.
                // Setting GONE here hides it and releases its layout space.
                target.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        target.startAnimation(alphaAnimation);
        // Returns the duration it was given so callers can schedule work after the fade.
        return duration;
    }
}
