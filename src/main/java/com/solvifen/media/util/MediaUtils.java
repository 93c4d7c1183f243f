/*
 * Static helpers for a camera and video pipeline. They rotate, crop, re-order and blend raw NV21
 * frames, convert ARGB pixels to YUV, and read metadata through MediaMetadataRetriever. They also
 * pick an AVC encoder color format, map touch points to camera focus areas, measure pointer
 * gestures and throttle repeated calls by time, and copy a file into a public Movies subfolder
 * before asking the media scanner to index it. The frame helpers assume a width*height Y plane
 * followed by width*height/2 bytes of interleaved chroma pairs (one pair per 2x2 block), which is
 * why buffers are sized with getBitsPerPixel(NV21)/8, i.e. 1.5 bytes per pixel. rotateYuv90 hands
 * its result to rotateYuv180, bitmapToNv21 feeds argbToYuv420, and copyToGalleryAndScan runs
 * ensureStorageDir and copyFile before scanning.
 */
package com.solvifen.media.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.text.TextUtils;
import android.view.MotionEvent;

import com.solvifen.util.LogUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

public class MediaUtils {
    // Time of the last call that was not throttled
    private static long lastCallTime = 0L;
    /**
     * Resolved once when the class loads, so every copy made by copyToGalleryAndScan goes to the
     * same folder under the public Movies directory.
     */
    private static final String storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES) + File.separator + "SmartMike+";

    /**
     * Builds a transposed frame, where each source column becomes one output row, then passes it
     * through rotateYuv180. The result is that transpose turned by 180 degrees. Example: for a 4x2
     * frame the 12-byte output holds 8 luma bytes and 4 chroma bytes.
     */
    public static byte[] rotateYuv90(byte[] data, int imageWidth, int imageHeight) {
        byte[] yuv = new byte[imageWidth * imageHeight * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8];

        int i = 0;
        int tmpHeigth = 0;
        int tmpWheigth = 0;

        // With a zero-sized frame both loops below run zero times, so the zero offsets only keep
        // the chroma start at index 0.
        if (imageWidth == 0 && imageHeight == 0) {
            tmpWheigth = 0;
            tmpHeigth = 0;
        } else {
            tmpWheigth = imageHeight * imageWidth;
            tmpHeigth = imageHeight >> 1;
        }

        // Walks each column j from top to bottom, stepping nPos one row (imageWidth bytes) at a
        // time.
        for (int j = 0; j < imageWidth; j++) {
            int nPos = 0;
            for (int k = 0; k < imageHeight; k++) {
                yuv[i] = data[nPos + j];
                i++;
                nPos += imageWidth;
            }
        }

        // Chroma pairs start at tmpWheigth (the end of the Y plane); each even column j copies its
        // pair down all imageHeight/2 chroma rows, keeping the pair's byte order.
        for (int j = 0; j < imageWidth; j += 2) {
            int nPos = tmpWheigth;
            for (int n = 0; n < tmpHeigth; n++) {
                yuv[i] = data[nPos + j];
                yuv[i + 1] = data[nPos + j + 1];
                i += 2;
                nPos += imageWidth;
            }
        }
        // rotateYuv180 only uses the width*height product, so passing the source dimensions to it
        // is enough even though the transposed frame has them swapped.
        yuv = rotateYuv180(yuv, imageWidth, imageHeight);
        return yuv;
    }

    public static byte[] rotateYuv270(byte[] data, int imageWidth, int imageHeight) {

        byte[] yuv = new byte[imageWidth * imageHeight * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8];

        int k = 0;
        // Each source column i read from the bottom row up becomes output row i, giving an
        // imageHeight-wide luma plane.
        for (int i = 0; i < imageWidth; i++) {
            for (int j = imageHeight - 1; j >= 0; j--) {
                yuv[k++] = data[j * imageWidth + i];
            }
        }

        int nPos = imageWidth * imageHeight;
        // k2 starts at the last byte of the buffer, and the chroma plane is filled backwards from
        // there.
        int k2 = imageWidth * imageHeight * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8 - 1;

        // Visits column pairs from the rightmost (i-1, i) leftwards, with rows top to bottom.
        // Because bytes are written backwards as i then i-1, each pair keeps its original forward
        // order in the output.
        for (int i = imageWidth - 1; i > 0; i -= 2) {
            for (int j = 0; j < imageHeight / 2; j++) {
                yuv[k2--] = data[nPos + j * imageWidth + i];
                yuv[k2--] = data[nPos + j * imageWidth + (i - 1)];
            }
        }

        return yuv;
    }

    /**
     * Reads the rotation tag from a local path or an http(s) URL. Any exception, including a
     * failed parse, is printed and the value held at that point is returned, so a failure before
     * the rotation is read returns 0.
     */
    public static int getVideoRotation(String url) {
        int rotate = 0;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (url != null) {
                HashMap<String, String> headers = new HashMap<String, String>();
                // Headers are only passed for URLs starting with "http"; local paths use the plain
                // setDataSource overload.
                headers.put("User-Agent", "Mozilla/5.0 (Linux; U; Android 4.4.2; zh-CN; MW-KW-001 Build/JRO03C) AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 UCBrowser/1.0.0.001 U4/0.8.0 Mobile Safari/533.1");
                if (url.startsWith("http")) {
                    retriever.setDataSource(url, headers);
                } else {
                    retriever.setDataSource(url);
                }
            }
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);

            String widthText = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            String heightText = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            String rotationText = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            // rotate is assigned before width and height are parsed, so if either of those parses
            // fails, the tag value is returned without the portrait adjustment below.
            rotate = !TextUtils.isEmpty(rotationText) ? Integer.parseInt(rotationText) : 0;

            int width = !TextUtils.isEmpty(widthText) ? Integer.parseInt(widthText) : 0;
            int height = !TextUtils.isEmpty(heightText) ? Integer.parseInt(heightText) : 0;
            // A file with no rotation tag but portrait dimensions is treated as rotated 90, e.g.
            // 720x1280 with rotation 0 returns 90.
            if ((rotate == 0) && (width < height)) {
                rotate += 90;
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return rotate;
    }

    /**
     * Maps degrees to quarter turns: 90 gives 1, 180 gives 2, 270 gives 3, and any other value,
     * including an unknown angle, gives 0.
     */
    public static int getRotationIndex(String url) {
        int rotate = getVideoRotation(url);
        switch (rotate) {
            case 90:
                rotate = 1;
                break;
            case 180:
                rotate = 2;
                break;
            case 270:
                rotate = 3;
                break;
            default:
                rotate = 0;
                break;
        }
        return rotate;
    }

    // Function to calculate the focus area
    public static Rect calculateFocusArea(float x, float y, float viewWidth, float viewHeight, int focusAreaSize, float coefficient) {
        // Maps a touch point to the camera's -1000..1000 area grid. Example: x=540 in a 1080-wide
        // view with size 200 and coefficient 1 gives centre 0, so left=-100 and right=100.
        int areaSize = Float.valueOf(focusAreaSize * coefficient).intValue();
        // Position of the focus to the top left corner
        // Convert into camera area coordinates (-1000, 1000)
        int rectPositionLeft = clamp((int) (x / viewWidth * 2000.0 - 1000.0) - areaSize / 2, -1000, 1000);
        // Right and bottom are derived from the already clamped left and top. At the left edge
        // (x=0) the raw -1100 clamps to -1000 and the rect keeps its full 200 width (right -800).
        // At the right edge left is 900 and right clamps to 1000, so the rect shrinks to 100.
        int rectPositionRight = clamp(rectPositionLeft + areaSize, -1000, 1000);

        int rectPositionTop = clamp((int) (y / viewHeight * 2000.0 - 1000.0) - areaSize / 2, -1000, 1000);
        int rectPositionBottom = clamp(areaSize + rectPositionTop, -1000, 1000);

        return new Rect(rectPositionLeft, rectPositionTop, rectPositionRight, rectPositionBottom);
    }

    // Copies the Y plane and swaps each pair of chroma bytes (UV <-> VU)
    public static void swapChromaBytes(byte[] input, byte[] output, int width, int height) {
        // output must be at least input.length long. The region after the Y plane must have an
        // even length, or the last swap reads past the array.
        int pixelsCount = width * height;
        System.arraycopy(input, 0, output, 0, pixelsCount);

        int maxOffset = input.length;
        // Swapping each pair turns V,U ordering into U,V and back, so the same call converts in
        // either direction.
        for (int offset = pixelsCount; offset < maxOffset; offset += 2) {
            int previousByte = offset;
            int swappedByte = offset + 1;
            output[offset] = input[swappedByte];
            output[swappedByte] = input[previousByte];
        }
    }

    // NV21 -> I420: Y plane copied, interleaved VU split into U and V planes
    public static void convertYuvPlanes(byte[] nv21bytes, byte[] i420bytes, int width, int height) {
        // Returns silently when either buffer is null, leaving i420bytes untouched.
        if (nv21bytes == null || i420bytes == null) return;
        int iSize = width * height;

        for (int i = 0; i < iSize; i++) {
            i420bytes[i] = nv21bytes[i];
        }

        int uIndex = iSize;
        // The I420 layout here is the Y plane, then a quarter-size U plane at iSize, then V at
        // iSize*5/4. Example: for 4x2, Y is 0..7, U is 8..9 and V is 10..11.
        int vIndex = iSize * 5 / 4;

        // Even offsets in the interleaved source hold the first byte of each pair, which goes to
        // the V plane; odd offsets, the second byte, go to the U plane.
        for (int i = 0; i < iSize / 2; i += 2) {
            i420bytes[vIndex + i / 2] = nv21bytes[uIndex + i];
        }

        for (int i = 1; i < iSize / 2; i += 2) {
            i420bytes[iSize + i / 2] = nv21bytes[iSize + i];
        }
    }

    // Converts the bitmap pixels into YUV buffers; the result is not kept
    public static void bitmapToNv21(int width, int height, Bitmap bitmap) {
        final int frameSize = width * height;
        int[] argb = new int[frameSize];
        // The row stride equals width, so the bitmap must be at least width x height or getPixels
        // throws.
        bitmap.getPixels(argb, 0, width, 0, 0, width, height);
        byte[] nv21 = new byte[frameSize * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8];
        byte[] i420 = new byte[frameSize * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8];
        // The i420 array is passed as argbToYuv420's alpha buffer, which only uses its first
        // width*height bytes.
        MediaUtils.argbToYuv420(nv21, i420, argb, width, height);
    }

    public static int findAvcColorFormat() {
        int codecCount = MediaCodecList.getCodecCount();
        MediaCodecInfo selectedCodecInfo = null;
        // The loop stops at the first encoder that lists "video/avc" among its supported types;
        // decoders are skipped.
        for (int i = 0; i < codecCount && selectedCodecInfo == null; i++) {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);

            if (!codecInfo.isEncoder()) {
                continue;
            }
            String[] types = codecInfo.getSupportedTypes();
            boolean found = false;
            for (int j = 0; j < types.length && !found; j++) {
                if (types[j].equals("video/avc")) {
                    found = true;
                }
            }
            if (!found) {
                continue;
            }
            selectedCodecInfo = codecInfo;
        }

        MediaCodecInfo.CodecCapabilities capabilities = null;
        try {
            capabilities = selectedCodecInfo
                    .getCapabilitiesForType("video/avc");
        } catch (Exception e) {
            e.printStackTrace();
        }

        int[] cf = capabilities.colorFormats;
        // The first entry matching either semi-planar or planar YUV420 wins, in the order the
        // codec lists them. If neither appears, semi-planar is returned as the default.
        for (int i = 0; i < cf.length; i++) {
            if (cf[i] == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {
                return cf[i];
            } else if (cf[i] == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) {
                return cf[i];
            }
        }
        return MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
    }

    public static int getDuration(String path) {
        // An empty or null path returns 0 without touching the retriever.
        if (TextUtils.isEmpty(path)) return 0;
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            // Unlike the other metadata helpers, nothing is caught here: a failed setDataSource or
            // parseInt propagates to the caller, and the finally block still releases the
            // retriever.
            mmr.setDataSource(path);
            String duration_s = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return !TextUtils.isEmpty(duration_s) ? Integer.parseInt(duration_s) : 0;
        } finally {
            try {
                mmr.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    // ARGB -> Y plane followed by interleaved VU; alpha goes to a separate buffer
    private static void argbToYuv420(byte[] yuv, byte[] alpha, int[] argb, int width, int height) {
        // Luma goes to yuv[0..frameSize), and chroma pairs follow from frameSize in V,U order.
        // Alpha is written one byte per pixel into its own array at the same index as the luma.
        final int frameSize = width * height;
        int yIndex = 0;
        int uvIndex = frameSize;

        int R, G, B, Y, U, V;
        int index = 0;
        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {

                int A = (argb[index] >> 24) & 0xFF;
                R = (argb[index] >> 16) & 0xFF;
                G = (argb[index] >> 8) & 0xFF;
                B = (argb[index]) & 0xFF;

                // BT.601 weights; U and V are computed with no +128 offset, then truncated to int
                // and clamped to 0..255 below.
                double y = 0.299 * R + 0.587 * G + 0.114 * B;
                double u = -0.147 * R - 0.289 * G + 0.436 * B;
                double v = 0.615 * R - 0.515 * G - 0.1 * B;

                Y = (int) y;
                U = (int) u;
                V = (int) v;

                A = (A < 0 ? 0 : (A > 255 ? 255 : A));
                alpha[yIndex] = (byte) A;

                Y = (Y < 0 ? 0 : (Y > 255 ? 255 : Y));
                yuv[yIndex++] = (byte) Y;

                // One chroma pair per 2x2 block, taken from its top-left pixel. index counts
                // pixels across all rows, so its parity matches the column's only when width is
                // even.
                if (j % 2 == 0 && index % 2 == 0) {

                    V = (V < 0 ? 0 : (V > 255 ? 255 : V));
                    yuv[uvIndex++] = (byte) V;

                    U = (U < 0 ? 0 : (U > 255 ? 255 : U));
                    yuv[uvIndex++] = (byte) U;

                }
                index++;
            }
        }
    }

    /**
     * Same data-source handling as getVideoRotation. Returns 0 when the tag is missing or any
     * exception occurs.
     */
    public static int getBitrate(String url) {
        int bitrate = 0;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (url != null) {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("User-Agent", "Mozilla/5.0 (Linux; U; Android 4.4.2; zh-CN; MW-KW-001 Build/JRO03C) AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 UCBrowser/1.0.0.001 U4/0.8.0 Mobile Safari/533.1");
                if (url.startsWith("http")) {
                    retriever.setDataSource(url, headers);
                } else {
                    retriever.setDataSource(url);
                }
            }
            String bs = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
            bitrate = TextUtils.isEmpty(bs) ? 0 : Integer.parseInt(bs);

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return bitrate;
    }

    /**
     * Reversing the whole luma plane rotates it 180 degrees, since the last pixel becomes the
     * first.
     */
    public static byte[] rotateYuv180(byte[] data, int imageWidth, int imageHeight) {
        byte[] yuv = new byte[imageWidth * imageHeight * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8];
        int i = 0;

        for (int j = (imageWidth * imageHeight - 1); j >= 0; j--) {
            yuv[i] = data[j];
            i++;
        }

        // Chroma is read pair by pair from the end, and each pair is copied as (k-1, k) so its
        // byte order survives. Example: V0U0 V1U1 becomes V1U1 V0U0.
        for (int k = (imageWidth * imageHeight * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8 - 1); k >= imageWidth * imageHeight; k -= 2) {
            yuv[i] = data[k - 1];
            yuv[i + 1] = data[k];
            i += 2;
        }

        return yuv;
    }

    /**
     * Keeps the full width and cuts the height to outputSize rows centred vertically. Unlike the
     * other frame helpers this is an instance method.
     */
    public byte[] cropCenterYuv(byte[] data, int imageWidth, int imageHeight, int outputSize) {
        int k = 0;
        byte[] yuv = new byte[imageWidth * outputSize * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8];
        // Example: a 480-row frame cropped to 360 copies luma rows 60 to 419.
        for (int i = (imageHeight - outputSize) / 2; i < (imageHeight - outputSize) / 2 + outputSize; i++) {
            for (int j = 0; j < imageWidth; j++) {
                yuv[k++] = data[i * imageWidth + j];
            }
        }

        // Chroma rows are each imageWidth bytes wide, so the row index counts from imageHeight. In
        // the same example the 180 chroma rows start at chroma row 30 (index 510).
        for (int i = imageHeight + (imageHeight - outputSize) / 2 / 2; i < imageHeight + (imageHeight - outputSize) / 2 / 2 + outputSize / 2; i++) {
            for (int j = 0; j < imageWidth; j++) {
                yuv[k++] = data[i * imageWidth + j];
            }
        }

        return yuv;
    }

    // NV21 -> I420 without null checks
    public static void splitNv21Planes(byte[] nv21Source, byte[] i420Dest, int width, int height) {
        // Performs the same NV21-to-I420 split as convertYuvPlanes, using arraycopy for the Y
        // plane and a separate counter k for the destination offset.
        final int frameSize = width * height;
        System.arraycopy(nv21Source, 0, i420Dest, 0, frameSize);
        int uvLength = frameSize / 2;
        int vIndex = frameSize * 5 / 4;
        for (int i = 0, k = 0; i < uvLength; i += 2, k++) {
            i420Dest[vIndex + k] = nv21Source[frameSize + i];
        }
        for (int i = 1, k = 0; i < uvLength; i += 2, k++) {
            i420Dest[frameSize + k] = nv21Source[frameSize + i];
        }
    }

    public static void cropNv21(byte[] src, int srcWidth, int srcHeight, byte[] dst, int dstWidth, int dstHeight) {
        try {
            // Crops a dstWidth x dstHeight window centred in the source. Example: 1280x720 to
            // 720x720 gives offsetX 280 and offsetY 0.
            int offsetX = (srcWidth - dstWidth) / 2;
            int offsetY = (srcHeight - dstHeight) / 2;
            int srcI = offsetY * srcWidth + offsetX;
            // The chroma start is chroma row offsetY/2 plus offsetX bytes. An odd offsetX starts
            // each row mid-pair, so V and U trade places in the output.
            int srcUv = srcWidth * srcHeight + offsetY / 2 * srcWidth + offsetX;
            int dstI = 0;
            int dstUv = dstWidth * dstHeight;
            for (int i = 0; i < dstHeight; i++) {
                for (int j = 0; j < dstWidth; j++) {
                    dst[dstI++] = src[srcI + j];
                    // Chroma is copied on even destination rows only, because each interleaved
                    // chroma row covers two luma rows. Any exception, such as an index outside src
                    // or dst, is swallowed and leaves dst partly written.
                    if (i % 2 == 0) {
                        dst[dstUv++] = src[srcUv + j];
                    }
                }
                srcI += srcWidth;
                if (i % 2 == 0) {
                    srcUv += srcWidth;
                }
            }
        } catch (Exception e) {
            // NOOP
        }
    }

    // Blends the display pixels into the frame, weighted per pixel by the blend mask
    public static void blendYuvWithMask(byte[] tempMemory, int offsetTop, int offsetRight, int frameWidth, int frameHeight, int displayWidth, int displayHeight, byte[] displayPixels, byte[] blendPixels) {
        // The overlay sits offsetRight pixels from the right edge and offsetTop rows down.
        // Example: frameWidth 1280, offsetRight 20 and displayWidth 200 put its left column at
        // 1060.
        int x = frameWidth - offsetRight - displayWidth;
        int topSize = frameWidth * offsetTop;
        // The chroma start in the frame is the Y plane size, plus half the top offset (i.e. chroma
        // row offsetTop/2 when offsetTop is even), plus x.
        int y = frameWidth * frameHeight + topSize / 2 + x;
        int offsetUV = displayWidth * displayHeight;
        int offset = 0;
        int uvOffset = 0;
        int yInSrc = topSize + x;
        int displayUv = offsetUV;

        for (int i = 0; i < displayHeight; i++) {
            for (int j = 0; j < displayWidth; j++) {
                int yIndex = yInSrc + j;
                // The mask has a luma section read one byte per overlay pixel, then a chroma
                // section starting at displayWidth*displayHeight, indexed by offsetUV.
                float alpha = (blendPixels[uvOffset++] & 0xFF) / 255.0f;
                // Linear blend: frame + (display - frame) * alpha. Example: frame 100, display
                // 200, mask 128 gives about 150.196, truncated to 150; mask 255 takes the display
                // byte and 0 keeps the frame.
                tempMemory[yIndex] = (byte) (int) (((displayPixels[offset++] & 0xFF) - (tempMemory[yIndex] & 0xFF)) * alpha + (tempMemory[yIndex] & 0xFF));
                if (i % 2 == 0) {
                    int uvIndex = y + j;
                    // Chroma bytes are blended one at a time on even overlay rows, each with its
                    // own mask byte, and y moves down one chroma row every second overlay row.
                    float uvAlpha = (blendPixels[offsetUV] & 0xFF) / 255.0f;
                    tempMemory[uvIndex] = (byte) (int) (((displayPixels[displayUv] & 0xFF) - (tempMemory[uvIndex] & 0xFF)) * uvAlpha + (tempMemory[uvIndex] & 0xFF));
                    offsetUV++;
                    displayUv++;
                }
            }
            yInSrc += frameWidth;
            if (i % 2 == 0) {
                y += frameWidth;
            }
        }
    }

    /**
     * Returns [duration, width, height] as the raw metadata strings, any of which may be null when
     * a tag is absent. A null url or any exception returns null. No request headers are sent here.
     */
    public static String[] getVideoInfo(String url) {
        String result[] = null;
        if (url != null) {
            result = new String[3];
        } else {
            return null;
        }

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        try {
            retriever.setDataSource(url);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);

            String width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);

            String height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);


            result[0] = duration;
            result[1] = width;
            result[2] = height;
        } catch (Exception ex) {
            LogUtils.error("TAG", "MediaMetadataRetriever exception " + ex);
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Determine the space between the first two fingers
     */
    public static float getPointerSpacing(MotionEvent event) {
        // Uses pointer indices 0 and 1, so the event must carry at least two pointers.
        float x = event.getX(1) - event.getX(0);
        float y = event.getY(1) - event.getY(0);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Euclidean distance between the primary pointer positions of two separate events.
     */
    public static float getPointerDistance(MotionEvent e1, MotionEvent e2) {
        float x = e2.getX() - e1.getX();
        float y = e2.getY() - e1.getY();
        return (float) Math.sqrt(x * x + y * y);
    }

    // Work out if the current throttle call should run or be ignored
    public static boolean isThrottled(final long throttle) {
        // Shared static state: lastCallTime only moves when a call is let through, so blocked
        // calls don't extend the window.
        boolean throttled = true;
        long currentTime = System.currentTimeMillis();
        // If the difference is higher than the throttle we can run the code
        long diff = currentTime - lastCallTime;
        // Example with throttle 500: calls at 1000, 1200 and 1600 run, are blocked, and run again.
        // A diff of 0 or less, from the same millisecond or a clock set backwards, is not
        // throttled and resets lastCallTime.
        if (0 < diff && diff < throttle) {
            throttled = true;
        } else {
            throttled = false;
            lastCallTime = currentTime;
        }

        return throttled;
    }

    /**
     * Returns without copying when the path is empty or the file doesn't exist.
     */
    public static void copyToGalleryAndScan(Context context, String filePath) {
        if (TextUtils.isEmpty(filePath)) return;
        File source = new File(filePath);
        if (!source.exists()) return;
        ensureStorageDir();
        // Keeps the source file name, so an existing file with that name in the folder is
        // overwritten.
        File destination = new File(storageDir + "/" + source.getName());
        copyFile(source, destination);
        // The scan is requested even if copyFile failed, since copyFile only prints its errors.
        MediaScannerConnection.scanFile(context, new String[]{destination.getPath()}, null, null);
    }

    public static void ensureStorageDir() {
        File dir = new File(storageDir);
        if (!dir.exists()) {
            try {
                // The boolean result of mkdirs is ignored, so a folder that can't be created only
                // shows up later when the copy fails.
                dir.mkdirs();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void copyFile(File source, File dest) {
        String sourcePath = source.getAbsolutePath();
        String dstPath = dest.getAbsolutePath();
        // Copying a file onto itself is skipped, because opening the output stream would truncate
        // the source before it is read.
        if (sourcePath.equals(dstPath)) {
            return;
        }
        InputStream is = null;
        FileOutputStream os = null;
        try {
            is = new FileInputStream(source);
            os = new FileOutputStream(dest);
            byte[] buffer = new byte[1024];
            int length;
            // Copies in 1 KB chunks until read returns -1. A read of 0 bytes simply loops again.
            while ((length = is.read(buffer)) >= 0) {
                os.write(buffer, 0, length);
            }
            is.close();
            os.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closing again here covers the exception path; after the normal close above, these
            // calls find the streams already closed.
            try {
                if (is != null) is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if (os != null) os.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Checks max before min, returning the bound that x crosses and x itself otherwise.
     */
    public static int clamp(int x, int min, int max) {
        if (x > max)
            return max;

        if (x < min)
            return min;
        return x;
    }

    /**
     * The threshold counts as elapsed, e.g. start 1000, current 1500 and threshold 500 returns
     * true.
     */
    public static boolean hasElapsed(long start, long current, long threshold) {
        return current - start >= threshold;
    }
}
