/*
 * Screen for editing one script text file: the caller passes a title and a file path as extras,
 * the name box shows the file's name and the content box its text. onCreate looks up the views
 * before filling them and wiring listeners, because initData uses every view that initView finds.
 * Saving writes the text to the current path, renames the file to the typed name, stores the new
 * path and broadcasts a refresh that TeleprompterService passes to its window. The import button
 * opens the system document picker, and onActivityResult replaces the content with the chosen text
 * file.
 */
package com.torbelio.tele;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.example.flac.SubtitleWriter;
import com.torbelio.mike.R;
import com.torbelio.voice.mobile.base.BaseActivity;
import com.torbelio.voice.mobile.widget.dialogs.CommonDialog;
import com.solvifen.media.storage.MediaFileUtils;
import com.solvifen.media.storage.StoragePaths;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public class LineEditingActivity extends BaseActivity {

    // 参数传入点
    public static final String EXTRA_EDIT_TITLE = "line_edit_title";
    /**
     * saveLines compares this path with the one it builds as a plain string, so only an identical
     * string counts as the same file.
     */
    public static final String EXTRA_FILE_PATH = "line_file_path";

    private View backButton, saveButton, nameDeleteButton, questionButton;
    private TextView titleView, importButton;
    private EditText nameEdit, contentEdit;
    private String filePath;
    // 导入外部稿件文件的申请码
    public static final int REQUEST_IMPORT_FILE = 101;
    //稿件名称的最大长度（半角字符计1，其他字符计2，即最多28个半角字符或14个汉字）
    private final int maxNameLength = 28;

    @Override
    public void initData() {
        Intent intent = getIntent();
        String title = intent.getStringExtra(EXTRA_EDIT_TITLE);
        filePath = intent.getStringExtra(EXTRA_FILE_PATH);
        // 编辑稿件的标题
        titleView.setText(title);
        // 编辑稿件的名称（从line_file_path中截取）
        nameEdit.setText(LineListAdapter.getFileName(filePath));
        // 编辑稿件的内容（是对指定文件的读取）
        contentEdit.setText(LineListAdapter.readFileText(filePath));
        // 头部左侧返回按钮
        backButton.setOnClickListener(this::onClick);
        // 头部右侧保存按钮
        saveButton.setOnClickListener(this::onClick);
        // 导入文件按钮
        importButton.setOnClickListener(this::onClick);
        // 问号提示按钮
        questionButton.setOnClickListener(this::onClick);
        // 清空文件名按钮
        nameDeleteButton.setOnClickListener(this::onClick);
        //文件名监听
        nameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            // The watcher is added after the initial setText, so the first name shown does not
            // pass through here; the save button keeps its layout state until the first edit.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                //文件名称判断，是不是所有文字内容都是空格组成的
                if (s.toString().trim().equals("")) {
                    //如果所有文字都是空格，保存按钮变灰
                    saveButton.setAlpha(0.4f);
                    // A blank name cannot be saved, since saveLines trims it and would build a
                    // path of just ".txt" in the lines directory.
                    saveButton.setEnabled(false);
                } else {
                    saveButton.setAlpha(1f);
                    saveButton.setEnabled(true);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        //文件名称输入框的限制
        InputFilter lengthfilter = (source, start, end, dest, dstart, dend) -> {
            // 已计入的长度（半角计1，其他计2）
            int remain = 0;
            // 遍历dest的位置
            int dindex = 0;
            //循环遍历dest，直到超出上限
            while (remain <= maxNameLength && dindex < dest.length()) {
                // The range being replaced is not counted.
                if (dindex >= dstart && dindex < dend) {
                    // Characters in dest between dstart and dend are about to be replaced by
                    // source, so they do not count.
                    dindex++;
                    continue;
                }
                //如果是半角
                if (dest.charAt(dindex) < 128) {
                    // A char below 128 counts 1; every other char counts 2.
                    remain++;
                } else {
                    remain = remain + 2;
                }
                dindex++;
            }
            // Reached only when dest, outside the replaced range, already exceeds 28. The loop stops at the first
            // character that crosses the limit.
            if (remain > maxNameLength) {
                // 原有内容已超出，不再接受新输入
                return "";
            }

            // 在原有长度的基础上继续计算source
            int sindex = 0;
            // The remaining budget is spent on source in order; the loop stops at the first
            // character that pushes the total past 28.
            while (remain <= maxNameLength && sindex < source.length()) {
                if (source.charAt(sindex) < 128) {
                    remain++;
                } else {
                    remain = remain + 2;
                }
                sindex++;
            }
            //如果溢出了，去掉溢出的最后一个字符
            if (remain > maxNameLength) {
                // Only the character that crossed the limit is dropped. Example: dest holds 13
                // Chinese characters (26) and "abc" is typed; a makes 27, b 28, c 29, the loop
                // ends with sindex 3, and "ab" is kept.
                return source.subSequence(0, sindex - 1);
            }
            // The whole source fits, e.g. 13 Chinese characters plus "ab" reaches exactly 28.
            return source.subSequence(0, sindex);
        };
        // setFilters replaces the view's whole filter array, so this is the only input filter on
        // the name box.
        nameEdit.setFilters(new InputFilter[]{lengthfilter});
        //获取焦点
        nameEdit.requestFocus();
    }

    @Override
    public void initView() {
        adjustTopView(findViewById(R.id.top_view));
        titleView = findViewById(R.id.title);
        importButton = findViewById(R.id.import_locally);
        nameEdit = findViewById(R.id.lines_name);
        contentEdit = findViewById(R.id.lines_content);
        backButton = findViewById(R.id.back);
        saveButton = findViewById(R.id.save);
        questionButton = findViewById(R.id.question);
        nameDeleteButton = findViewById(R.id.name_delete);
    }

    /**
     * Lays the window out under the status bar with dark status bar icons, then pushes the top bar
     * down by the status bar height so it is not covered.
     */
    private void adjustTopView(View topView) {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) topView.getLayoutParams();
        int statusBarHeight = getStatusBarHeight();
        lp.setMargins(0, statusBarHeight, 0, 0);
    }

    public int getStatusBarHeight() {
        int result = 0;
        // If the platform dimension is not found the id is 0 and the method returns 0, leaving no
        // margin.
        int resourceId = getApplicationContext().getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getApplicationContext().getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    public void saveLines() {
        String newPath = StoragePaths.linesDir + nameEdit.getText().toString().trim() + ".txt";
        File newFile = new File(newPath);
        //如果新的文件名和原来的文件名不一致，且已经存在一个重名的文件时给出提示
        if (!filePath.equals(newPath) && newFile.exists()) {
            CommonDialog.showNoticeDialog(mActivity, getString(R.string.rename_repeat), null);
            return;
        }
        File toSave = new File(filePath);
        //如果文件不存在，先创建一个空文件
        if (!toSave.exists()) {
            MediaFileUtils.tryCreateEmptyFile(toSave);
        }
        // Content goes to the old path first; the rename below then moves the written file to the
        // new name.
        SubtitleWriter.writeText(filePath, contentEdit.getText().toString());
        // renameFileInDir returns the path now in use, which becomes filePath for the next save.
        filePath = MediaFileUtils.renameFileInDir(filePath, nameEdit.getText().toString().trim() + ".txt");
        // 广播通知刷新FragmentView
        mActivity.sendBroadcast(new Intent(TeleprompterService.ACTION_VIEW_REFRESH));
        TelePromptPrefs.setPath(filePath);
        Toast.makeText(mActivity, getString(R.string.save_success), Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 导入的txt文件内容填入稿件内容
        if (requestCode == REQUEST_IMPORT_FILE && resultCode == RESULT_OK && data != null && data.getData() != null) {
            try (BufferedReader br = new BufferedReader(new InputStreamReader(
                    getContentResolver().openInputStream(data.getData()), StandardCharsets.UTF_8))) {
                StringBuilder sb = new StringBuilder();
                // Each line gets "\n" appended, so the text always ends with a newline and "\r\n"
                // line ends become "\n".
                for (String line = br.readLine(); line != null; line = br.readLine()) {
                    sb.append(line).append("\n");
                }
                contentEdit.setText(sb.toString());
            } catch (IOException e) {
                // On a read error setText is never reached, so the content box keeps its previous
                // text.
                e.printStackTrace();
            }
        }
    }

    @SuppressLint("NonConstantResourceId")
    void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                onBackCode();
                break;
            case R.id.save:
                saveLines();
                break;
            case R.id.name_delete:
                // Clearing the name fires the watcher, which disables the save button.
                nameEdit.setText("");
                break;
            case R.id.import_locally:
                // The picked document comes back in onActivityResult under REQUEST_IMPORT_FILE.
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("text/plain");//选择所有txt文件
                startActivityForResult(intent, REQUEST_IMPORT_FILE);
                break;
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lines_edit_layout);
        initView();
        initData();
    }

    @Override
    public void onBatteryValue(int value, int now) {

    }
}
