/*
 * Lets the user choose a backing track and returns its path to the caller as "key_basic" with
 * RESULT_OK. It lists audio from the accompaniment folder, putting the last file picked through
 * the system picker first. It also runs a Wi-Fi upload web service and shows that service's
 * address. The list loads on a TaskExecutor worker and is handed back through MSG_LIST_LOADED.
 * Web-service callbacks from OnWsListener are turned into handler messages, so view and list
 * changes happen on the handler's thread. onCreate must run initView before initViews and
 * initData, because both of those write to the views it looks up.
 */
package com.torbelio.voice.mobile.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import app.music.wifi.list.adapter.MusicListAdapter;

import com.torbelio.mike.R;
import com.torbelio.voice.KsongApplication;
import com.torbelio.voice.recording.PreferenceUtils;
import com.torbelio.voice.recording.RecordFileUtils;
import com.torbelio.voice.mobile.base.ApiUtils;
import com.torbelio.wifi.ws.Constants;
import com.torbelio.wifi.ws.receiver.OnWsListener;
import com.torbelio.wifi.ws.receiver.WSReceiver;
import com.torbelio.wifi.ws.ui.WebServActivity;
import com.torbelio.wifi.ws.util.CommonUtil;
import com.solvifen.peldetia.audio.util.UriUtils;
import com.solvifen.peldetia.bean.FileBean;
import com.solvifen.media.storage.MediaFileUtils;
import com.solvifen.media.storage.StoragePaths;
import com.solvifen.util.DateUtils;
import com.solvifen.util.TaskExecutor;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ActSelectMusic extends WebServActivity implements View.OnClickListener, OnWsListener {
	private CommonUtil networkUtil;
	private TextView ipAddressView;
	private TextView hintView;
	private String serverIp;
	/**
	 * Set when the service becomes unavailable while running, so that onServAvailable restarts it
	 * once.
	 */
	private boolean needResumeServer = false;
	private ListView listView;
	private MusicListAdapter musicAdapter;
	/**
	 * Replaced from the intent extra in initData, by list taps, and in onActivityResult;
	 * onBackCode sends it back to the caller.
	 */
	private String selectedPath = "";

	public static final String EXTRA_SELECTED_FILE = "selected_file";

	private File musicDir;
	public static List<FileBean> musicList;

	/**
	 * Passed together with rootPath to doBindService in both the fresh start path and the restored
	 * start path.
	 */
	private String[] serviceArgs = {StoragePaths.accomPath};
	public static final int REQUEST_FILE_PATH = 3003;

	public static final int REQUEST_PICK_AUDIO = 3004;

	private static final int MSG_SERVER_STARTED = 0x101;
	private static final int MSG_SERVER_STOPPED = 0x102;
	private static final int MSG_SERVER_ERROR = 0x103;
	private static final int MSG_SERVER_PAUSED = 0x104;
	private static final int MSG_REFRESH_LIST = 0x105;
	private static final int MSG_DELETE_FILE = 0x106;
	private static final int MSG_LIST_LOADED = 0x107;

	/**
	 * A Handler built without a Looper argument uses the looper of the thread creating the
	 * activity, so these cases run on that thread.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
				case MSG_SERVER_STARTED:
					ipAddressView.setVisibility(View.VISIBLE);
					break;

				case MSG_SERVER_STOPPED:
					showNoWifiState();
					break;

				case MSG_SERVER_ERROR:
					doStopClick();
					break;
				case MSG_REFRESH_LIST:

					initData();
					break;
				case MSG_DELETE_FILE:
					delete(msg);
					break;
				case MSG_LIST_LOADED:
					// The loaded list replaces the shared static list, and the entry whose path
					// equals selectedPath is highlighted. For example, if item 3 matches, position
					// 3 is selected. If several entries match, the last one wins, and a null
					// selectedPath matches nothing.
					musicList = (List<FileBean>) msg.obj;
					musicAdapter = new MusicListAdapter(getApplicationContext(), musicList);
					for (int i = 0; i < musicList.size(); i++) {
						if(musicList.get(i).getFilePath().equals(selectedPath)){
							musicAdapter.setSelectedPosition(i);
						}
					}

					listView.setAdapter(musicAdapter);
					break;
			}
		}
	};

	private void delete(android.os.Message msg) {
		File path = (File) msg.obj;
		// Deleting the whole accompaniment folder reloads the list; any other file is removed by
		// matching getName against the file name.
		if (path.getPath().equals(StoragePaths.accomPath)) {
			initData();
		} else {
			if (musicList != null && musicAdapter != null) {
				for (int i = 0; i < musicList.size(); i++) {
					if (musicList.get(i).getName().equals(path.getName())) {
						musicList.remove(i);
						musicAdapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	private void doStartClick() {
		// Start HTTP server
		serverIp = networkUtil.getLocalIpAddress();

		// A null address means no usable interface, so the no-signal text is shown and the service
		// is not bound.
		if (serverIp == null) {
			showNoWifiState();
			return;
		}

		String httpAddr = "http://" + serverIp + ":" + Constants.Config.PORT + "/";
		ipAddressView.setText(httpAddr);

		doBindService(StoragePaths.rootPath, serviceArgs);
	}

	private void doStopClick() {

		showNoWifiState();
		doUnbindService();
		// Cleared so the address of a stopped server is not reused.
		serverIp = null;
	}

	private void initViews(Bundle savedInstanceState) {

		// A fresh start has no bundle. A restored one supplies the keys ipAddr, needResumeServer
		// and isRunning, and isRunning rebinds with the saved address without a network check.
		if (savedInstanceState == null)
			return;

		this.serverIp = savedInstanceState.getString("ipAddr");
		this.needResumeServer = savedInstanceState.getBoolean("needResumeServer", false);

		boolean isRunning = savedInstanceState.getBoolean("isRunning", false);

		if (isRunning) {
			String httpAddr = "http://" + serverIp + ":" + Constants.Config.PORT + "/";
			ipAddressView.setText(httpAddr);

			doBindService(StoragePaths.rootPath, serviceArgs);
		}
	}

	private boolean isWebServAvailable() {
		// Both a network connection and mounted external storage are needed before the server is
		// started.
		return networkUtil.isNetworkAvailable() && networkUtil.isExternalStorageMounted();
	}

	private void showNoWifiState() {
		ipAddressView.setText(R.string.wifi_no_signal);
		hintView.setText(getString(R.string.wifi_please_connect_phone_computer_in_network));
	}

	public void cancelLoadTask() {
		if (musicAdapter != null) {
			// Called from onPause, so the adapter's running task stops when the screen leaves the
			// foreground.
			musicAdapter.cancelTask();
		}
	}

	public void initData() {
		// When the network or storage is unavailable the server is not started, but the local
		// music is still listed.
		if (!isWebServAvailable()) {
			showNoWifiState();
		} else {
			doStartClick();
		}

		// initData also runs on MSG_REFRESH_LIST and on a whole-folder delete, so these reset
		// selectedPath to the intent extra and drop a tapped choice.
		selectedPath = getIntent().getStringExtra(EXTRA_SELECTED_FILE);
		musicDir = new File(StoragePaths.accomDir);
		// Static, so every instance shares it; it is replaced once a load completes.
		if (musicList == null) {
			musicList = new ArrayList<FileBean>();
		}
		// The app directories are made to exist before the accompaniment folder is listed.
		MediaFileUtils.ensureAppDirectories(getApplicationContext());
		loadLocalMusic();
		// Each initData call installs a fresh listener in place of the previous one.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				musicAdapter.setSelectedPosition(position);
				// The adapter supplies the path for the tapped row.
				selectedPath = musicAdapter.getSelectedPath();
			}
		});
	}

	public void initView() {
		getTitleBar().init();
		ApiUtils.findViewInActivity(mActivity, R.id.pll_right).setOnClickListener(this);
		ApiUtils.findViewInActivity(mActivity, R.id.pll_back).setOnClickListener(this);
		((TextView) ApiUtils.findViewInActivity(mActivity, R.id.tv_title)).setText(R.string.str_add_music_wifi);
		((TextView) ApiUtils.findViewInActivity(mActivity, R.id.tv_right)).setText(R.string.str_local_file);
		hintView = (TextView) findViewById(R.id.wifi_hint_tip);
		ipAddressView = (TextView) findViewById(R.id.wifi_ip_address);
		listView = (ListView) findViewById(R.id.wifi_listview);
	}

	public void loadLocalMusic() {
		TaskExecutor.getInstance().execute(new Runnable() {
			public void run() {
				// listFiles returns null when the folder is missing or unreadable; the loop guard
				// then leaves the list empty.
				File[] files = musicDir.listFiles();
				List<File> list = new ArrayList<>();
				for (int i = 0; files != null && i < files.length; i++) {
					list.add(files[i]);
				}
				list = MediaFileUtils.sortFileList(list, 2);

				List<FileBean> loaded = new ArrayList<FileBean>();
				// If the last file chosen with the system picker still exists, it goes first, and
				// the loop below skips it by exact path match.
				File lastpath = new File(PreferenceUtils.getDefaultString("key_lastest_local_music"));
				if (lastpath.exists()) {
					FileBean fileBean = new FileBean();
					fileBean.setName(RecordFileUtils.getMediaDisplayName(mActivity,lastpath.getPath()));
					fileBean.setFilePath(lastpath.getPath());
					// Size in megabytes, with its fraction.
					fileBean.setSize(String.valueOf(lastpath.length() / 1024.0 / 1024));
					fileBean.setCreateTime(DateUtils.formatDate(lastpath.lastModified()));
					loaded.add(fileBean);
				}
				// Walks the sorted list backwards, so entries come out in reverse of
				// sortFileList's order.
				for (int j = list.size()-1; j >= 0; j--) {

					File musicFile = list.get(j);
					FileBean fileBean = new FileBean();
					fileBean.setName(musicFile.getName());
					fileBean.setFilePath(musicFile.getPath());
					// Example: 3145728 bytes divided by 1024 and then by 1024 gives 3.0, stored as
					// "3.0".
					fileBean.setSize(String.valueOf(musicFile.length() / 1024.0 / 1024));
					fileBean.setCreateTime(DateUtils.formatDate(musicFile.lastModified()));
					if(!musicFile.getPath().equals(lastpath.getPath())){
						loaded.add(fileBean);
					}

				}

				// The list is filled on the worker thread; musicList and the adapter are set only
				// once this message reaches the main thread.
				handler.obtainMessage(MSG_LIST_LOADED, loaded).sendToTarget();

			}
		});
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A returning child with data replaces the previous selection; a cancelled one keeps it.
		if (data == null) {
			return;
		}
		// Cleared first, so data returned for any other request code leaves an empty selection and
		// the activity stays open.
		selectedPath="";
		switch (requestCode) {
			case REQUEST_FILE_PATH:
				selectedPath = data.getStringExtra("filePath");
				break;
			case REQUEST_PICK_AUDIO:
				Uri uri = data.getData();
				selectedPath = UriUtils.getPath(mActivity, uri);
				PreferenceUtils.putDefaultString("key_lastest_local_music", selectedPath);//储存最新选择的本地音乐
				break;
		}
		// Only a non-empty path closes the screen automatically and returns it to the caller.
		if(!TextUtils.isEmpty(selectedPath)){
			onBackCode();
		}
	}


	@Override
	public void onBackCode() {
		// The extra carries whatever selectedPath holds, which may be empty or null.
		setResult(Activity.RESULT_OK, new Intent().putExtra("key_basic", selectedPath));
		super.onBackCode();
	}

	@Override
	public void onBatteryValue(int battery, int state) {

	}

	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.pll_right:
				// Opens the system content picker for audio; the choice comes back in
				// onActivityResult as REQUEST_PICK_AUDIO.
				Intent currentAudioIntent = new Intent(Intent.ACTION_GET_CONTENT);
				currentAudioIntent.setType("audio/*");
				currentAudioIntent.addCategory(Intent.CATEGORY_OPENABLE);
				startActivityForResult(currentAudioIntent,REQUEST_PICK_AUDIO);
				break;
			case R.id.pll_back:
				onBackCode();
				break;
		}
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_select_music);

		networkUtil = CommonUtil.getSingleton();

		initView();
		// Restores the server state before initData decides whether to start the server again.
		initViews(savedInstanceState);
		initData();


		KsongApplication.getInstance().startWsService();//启动wifi服务
		// Paired with WSReceiver.unregister in onDestroy.
		WSReceiver.register(this, this);
	}

	protected void onDestroy() {
		super.onDestroy();
		WSReceiver.unregister(this);
		KsongApplication.getInstance().stopWsService();//关闭wifi服务
	}




	@Override
	public void onError(int arg0) {
		// The code is stored in arg1, but the handler's case only calls doStopClick without
		// reading it.
		Message msg = this.handler.obtainMessage(MSG_SERVER_ERROR);
		msg.arg1 = arg0;
		this.handler.sendMessage(msg);
	}

	@Override
	protected void onPause() {
		super.onPause();
		cancelLoadTask();
	}

	@Override
	public void onServAvailable() {
		// Restarts only after onServUnavailable has stopped a running server, and then clears the
		// flag so it happens once.
		if (needResumeServer) {
			doStartClick();
			needResumeServer = false;
		}
	}

	@Override
	public void onServUnavailable() {
		// webService comes from the base class; only a service that is actually running is stopped
		// and marked for resume.
		if (webService != null && webService.isRunning()) {
			doStopClick();

			needResumeServer = true;
		}
	}

	@Override
	public void onStarted() {
		handler.sendEmptyMessage(MSG_SERVER_STARTED);
	}

	@Override
	public void onStopped() {
		handler.sendEmptyMessage(MSG_SERVER_STOPPED);
	}

	@Override
	public void update(long paramLong1, long paramLong2, int paramInt) {
		long result = paramLong1 * 100L / paramLong2;
	}

	@Override
	public void uploadedFile(File f) {
		// A completed upload reruns initData, which reloads the whole list.
		handler.sendEmptyMessage(MSG_REFRESH_LIST);

	}

	/**
	 * 删除文件成功
	 */
	@Override
	public void delete(File f, String msg) {
		// Only the status "0" is acted on; the deleted File travels in msg.obj to delete(Message).
		if (msg.equals("0")) {
			android.os.Message msgs = handler.obtainMessage(MSG_DELETE_FILE);
			msgs.obj = f;
			handler.sendMessage(msgs);
		}
	}
}
