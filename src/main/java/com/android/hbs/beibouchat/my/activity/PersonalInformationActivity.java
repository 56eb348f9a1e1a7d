/*
 * Shows the signed-in user's profile (avatar, nickname, region, gender) from Global's user info
 * and lets each row change it. Nickname and region come back through onActivityResult from editing
 * screens, while gender is sent as a PUT and stored locally only once onSucceed gets what 0. A new
 * avatar travels from the camera through the code_zoom case into a compressed file in
 * Global.imageFile, then onResume asks for a token (what 1), getTokenResult uploads the file
 * (imageRequestWhat), and onAvatarUploaded reports the result. Global.imageFile is the shared
 * hand-off: while it is non-null, every onResume starts the upload chain again.
 */
package com.android.hbs.beibouchat.my.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.hbs.beibouchat.global.Global;
import com.android.hbs.beibouchat.global.GlobalConstant;
import com.android.hbs.beibouchat.im.activity.BaseActivity;
import com.android.hbs.beibouchat.im.activity.ShowBigImage;
import com.android.hbs.beibouchat.im.image.TestPicActivity;
import com.android.hbs.beibouchat.im.image.glide.GlideCircleTransform;
import com.android.hbs.beibouchat.im.image.util.FileUtil;
import com.android.hbs.beibouchat.im.image.util.PhotoUtil;
import com.android.hbs.beibouchat.im.widget.HbsHeader;
import com.android.hbs.beibouchat.im.widget.dialog.ActionSheetDialog;
import com.android.hbs.beibouchat.nohttp.CallServer;
import com.android.hbs.beibouchat.nohttp.HttpListener;
import com.android.hbs.beibouchat.utils.DataUtil;
import com.android.hbs.beibouchat.utils.ToastUtil;
import com.android.hbs.beidouchat.im.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.yolanda.cache.CacheManager;
import com.yolanda.nohttp.FileBinary;
import com.yolanda.nohttp.NoHttp;
import com.yolanda.nohttp.Request;
import com.yolanda.nohttp.RequestMethod;

import java.io.File;

import org.json.JSONObject;

/**
 * 个人信息
 * 
 */
public class PersonalInformationActivity extends BaseActivity implements
		HbsHeader.OnChildClickedListener, HbsHeader.TitleCreator,HttpListener<String> {
	private Context mContext;
	private HbsHeader mTitle;
	
	private ImageView photoImage;
	private TextView nameText;
	private TextView regionText;
	private TextView sexText;
	private RelativeLayout relaName;
	private RelativeLayout relaRegion;
	private RelativeLayout relaImagePhoto;
	private RelativeLayout relaSex;
	private RelativeLayout relaZxing;
	/**
	 * Request codes for startActivityForResult; onActivityResult switches on all of them together,
	 * so they must stay distinct from code_photo, code_camera and code_zoom.
	 */
	public static final int RESULT_EDIT_NAME = 200;
	public static final int RESULT_EDIT_SIGNATURE = 201;
	public static final int RESULT_EDIT_LOCATION = 202;

	/**
	 * Request codes for the avatar flow; code_zoom is handed to PhotoUtil, and the code_zoom case
	 * in onActivityResult then reads the image at path.
	 */
	public static final int code_photo = 100;
	public static final int code_camera = 101;
	public static final int code_zoom = 102;
	
	private Bitmap bitmap;
	private CacheManager cmanager;
	/**
	 * token, doMain and upUrl are filled only by getTokenResult; upload needs token and upUrl, and
	 * onAvatarUploaded and uploadResult need doMain, so none is valid before the what 1 reply.
	 */
	String token;
	String doMain;
	String upUrl;

	/**
	 * Gender picked in the sheet, "1" or "0"; kept here so onSucceed stores the same value the PUT
	 * sent.
	 */
	private String gender;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Assigned before initView because initData and the click listener call mContext.getString
		// and build intents from it.
		mContext = this;
		// Must run before setContentView, since Android rejects window features requested after
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setSecondaryProgress(0);
		setContentView(R.layout.bd_personal_information_activity);

		initView();
	}

	/**
	 * 初始化
	 */
	private void initView() {
		// 标题
		mTitle = (HbsHeader) findViewById(R.id.head_title_bar);
		mTitle.create(this, this);
		setImmerseLayout(findViewById(R.id.head_title_bar_il));

		photoImage = (ImageView) this.findViewById(R.id.photo_ImageView);

		nameText = (TextView) this.findViewById(R.id.name);
		regionText = (TextView) this.findViewById(R.id.region);
		sexText = (TextView) this.findViewById(R.id.sex_text);

		relaName = (RelativeLayout) findViewById(R.id.rela_text_name);
		relaRegion = (RelativeLayout) findViewById(R.id.rela_text_region);
		relaImagePhoto = (RelativeLayout) findViewById(R.id.rela_ImageView_photo);
		relaSex = (RelativeLayout) findViewById(R.id.rela_text_sex);
		relaZxing = (RelativeLayout) findViewById(R.id.rela_text_my_zxing);
		initData();
		relaName.setOnClickListener(listener);
		relaRegion.setOnClickListener(listener);
		relaImagePhoto.setOnClickListener(listener);
		relaSex.setOnClickListener(listener);
		photoImage.setOnClickListener(listener);
		relaZxing.setOnClickListener(listener);
	}

	/**
	 * 事件监听
	 */
	View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.rela_ImageView_photo:
				new ActionSheetDialog(mContext).builder().setCancelable(false)
						.setCanceledOnTouchOutside(false)
						.addSheetItem(mContext.getString(R.string.attach_take_pic),
								ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
									@Override
									public void onClick(int which) {
										photo();
									}
								})
						.addSheetItem(mContext.getString(R.string.select_from_the_album),
								ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
									@Override
									public void onClick(int which) {
										// Sets Global.imageSum to 1 and opens TestPicActivity
										// without a request code, so nothing arrives in
										// onActivityResult; only onResume reacts, if
										// Global.imageFile is set on return.
										Global.imageSum=1;
										Intent intent = new Intent(PersonalInformationActivity.this, TestPicActivity.class);
										startActivity(intent);
									}
								}).show();
				break;
			case R.id.photo_ImageView:
				// The big image opens only when a non-empty avatar URL is stored; otherwise the
				// tap does nothing.
				String imageUrl = Global.getInstance().getUserInfo().getAvatarUrl();
				if(imageUrl!=null&&!imageUrl.equals("")){
		            Intent intent = new Intent(mContext, ShowBigImage.class);
		            // 传缩略图路径
		            intent.putExtra("uri", imageUrl);
		            // 大图路径，去掉第一个“_”及其后的部分；没有“_”时就是原地址
		            int cut = imageUrl.indexOf("_");
		            // Example: "x/pic_s.jpg" gives "x/pic.jpg", while "x/pic.jpg" has no
		            // underscore and is passed unchanged.
		            String path = cut < 0 ? imageUrl : imageUrl.substring(0, cut)+".jpg";

		            intent.putExtra("remotepath", path);// 传原始图路径
		            intent.putExtra("thumbernailPath", imageUrl);// 传缩略图路径
		            mContext.startActivity(intent);
				}
				break;
			case R.id.rela_text_name:
				Intent nameIntent = new Intent(mContext, InformationEditActivity.class);
				nameIntent.putExtra("editType", "nickname");
				// The nickname on screen goes to the editor as editStr; the edited value returns
				// as editResult under RESULT_EDIT_NAME.
				nameIntent.putExtra("editStr", nameText.getText().toString());
				startActivityForResult(nameIntent, RESULT_EDIT_NAME);
				break;
			case R.id.rela_text_sex:
				new ActionSheetDialog(mContext).builder().setCancelable(false)
						.setCanceledOnTouchOutside(false)
						.addSheetItem(mContext.getString(R.string.sex_man_text),
								ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
									@Override
									public void onClick(int which) {
										// Man sends "1" and woman "0"; initData maps "0" to the
										// woman label and any other value to the man label.
										gender = "1";
										uploadInformation();
									}
								})
						.addSheetItem(mContext.getString(R.string.sex_woman_text),
								ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
									@Override
									public void onClick(int which) {
										gender = "0";
										uploadInformation();
									}
								}).show();
				break;
			case R.id.rela_text_region:
				// The chosen region returns as selectResult under RESULT_EDIT_LOCATION.
				Intent regionIntent = new Intent(mContext, LocationSelectActivity.class);
				startActivityForResult(regionIntent,
						RESULT_EDIT_LOCATION);
				break;
			case R.id.rela_text_my_zxing:
				Intent cardIntent = new Intent(mContext, ZxingBusinessCardActivity.class);
				startActivity(cardIntent);
				break;
			default:
				break;
			}

		}

	};

	/**
	 * 初始化数据
	 */
	private void initData() {
		// Woman is the default label, so a user with no stored gender is shown as woman until the
		// block below overrides it.
		sexText.setText(mContext.getString(R.string.sex_woman_text));
		// With no user info, every field but the sex label keeps its layout default.
		if (Global.getInstance().getUserInfo() != null) {
			String nickName = Global.getInstance().getUserInfo().getNickname();
			String location = Global.getInstance().getUserInfo().getLocation();
			if (nickName != null) {
				nameText.setText(nickName);
			}
			if (location != null) {
				regionText.setText(location);
			}
			// Only a non-empty avatar URL is loaded; Glide fits it to a 45dp square, draws it
			// round, and shows default_photo while loading or on error.
			if(Global.getInstance().getUserInfo().getAvatarUrl()!=null&&!Global.getInstance().getUserInfo().getAvatarUrl().equals("")){
				Glide.with(mContext)
						.load(Global.getInstance().getUserInfo().getAvatarUrl())
						.override(DataUtil.dp2px(45, mContext), DataUtil.dp2px(45, mContext))
						.transform(new GlideCircleTransform(mContext, 0))
						.diskCacheStrategy(DiskCacheStrategy.SOURCE)
						.placeholder(R.drawable.default_photo)
						.error(R.drawable.default_photo).crossFade()
						.into(photoImage);
			}
			if(Global.getInstance().getUserInfo().getGender()!=null){
				if(Global.getInstance().getUserInfo().getGender().equals("0")){
					sexText.setText(mContext.getString(R.string.sex_woman_text));
				}else{
					sexText.setText(mContext.getString(R.string.sex_man_text));
				}
			}
		}

	}

	/*图片上传***************************************************************************************************/
	@Override
	protected void onResume() {
		super.onResume();
		// onResume runs after onActivityResult, so a file stored in the code_zoom case starts the
		// token request here. It stays set until onAvatarUploaded, so a failed token or upload
		// step is retried on every later resume.
		if(Global.imageFile!=null){
			getToken();
			bitmap = PhotoUtil.getLocalImage(
					new File(Global.imageFile.toString()), 500, 500);
		}
	}

	private Request<String> mRequest_information;
	/**
	 * Sends only the gender field, with what 0; local user info changes only in onSucceed, so a
	 * failed request leaves the screen as it was.
	 */
	private void uploadInformation() {
		mRequest_information = NoHttp.createStringRequest(
				"http://chat-api.example:10009/dipper/api/v1/profile", RequestMethod.PUT);
		mRequest_information.add("gender", gender);
		CallServer.getRequestInstance().add(this, 0, mRequest_information,
				this, true, true);
	}
	
	private Request<String> mRequest_getToken;
	/**
	 * 获取Token请求请求
	 */
	private void getToken() {
		// First step of the avatar upload: asks, with what 1, for an upload URL, token and doMain,
		// sending compressX and compressY of 150; getTokenResult continues the chain.
		mRequest_getToken = NoHttp.createStringRequest(
				"http://chat-api.example:10009/dipper/api/v1/modifyAvatar", RequestMethod.POST);
		// 添加请求参数
		mRequest_getToken.add("appName", "android");
		mRequest_getToken.add("compressX", 150);
		mRequest_getToken.add("compressY", 150);
		CallServer.getRequestInstance().add(this, 1, mRequest_getToken, this,
				true, false);
	}
	
	private Request<String> mRequest_upload;
	/**
	 * 上传文件
	 * @param url
	 * @param file
	 */
	private void upload(String url, File file) {
		// Posts the file as the part named file together with the token from getTokenResult; its
		// success under imageRequestWhat leads to onAvatarUploaded.
		mRequest_upload = NoHttp.createStringRequest(url, RequestMethod.POST);
		mRequest_upload.add("token", token);
		FileBinary fileBinary = new FileBinary(file); // 要上传的文件。
		mRequest_upload.add("file", fileBinary); // file是参数名。
		CallServer.getRequestInstance().add(this,
				GlobalConstant.imageRequestWhat, mRequest_upload, this, true, true);
	}
	
	private Request<String> mRequest_uploadResult;
	/**
	 * 上传结果
	 */
	private void uploadResult(){
		// Reports the finished upload with type 0 and doMain; its code imageRequestWhatResult has
		// no case in onSucceed, so the reply falls to default.
		mRequest_uploadResult = NoHttp.createStringRequest(
				"http://chat-api.example:10009/dipper/api/v1/uploadStatus", RequestMethod.POST);
		// 添加请求参数
		mRequest_uploadResult.add("type", "0");
		mRequest_uploadResult.add("doMain", doMain);
		CallServer.getRequestInstance().add(this,
				GlobalConstant.imageRequestWhatResult, mRequest_uploadResult, this, true, false);
	}
	
	@Override
	public void onSucceed(int what, String result) {
		// Routes each reply by the what code its request was queued with: 0 for gender, 1 for the
		// token, imageRequestWhat for the file upload.
		switch (what) {
		case 0:
			Global.getInstance().getUserInfo().setGender(gender);
			// Sets allowModifyGender to "0" after a successful change, then initData redraws the
			// label from the stored gender.
			Global.getInstance().getUserInfo().setAllowModifyGender("0");
			initData();
			break;
		case 1:
			getTokenResult(result);
			break;
		case GlobalConstant.imageRequestWhat:
			 onAvatarUploaded();
			break;
		default:
			break;
		}
	}
	
	/**
	 * 获取Token返回处理
	 * @param result
	 */
	private void getTokenResult(String result){
		JSONObject data;
		try {
			// Expects a body of the form {"data":{"upUrl":…,"token":…,"doMain":…}}; bad JSON or a
			// missing key throws, is only printed, and the chain stops with Global.imageFile still
			// set.
			data = new JSONObject(result);
			data = data.getJSONObject("data");//头像信息
			upUrl = data.getString("upUrl");
			token = data.getString("token");
			doMain = data.getString("doMain");
            // The upload starts only after all three values are parsed, because upload reads the
            // token field.
            upload(upUrl, Global.imageFile);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 上传后返回
	 */
	private void onAvatarUploaded() {
		// Clearing Global.imageFile stops onResume from uploading the same file again.
		Global.imageFile = null;
		// doMain from the token reply becomes the stored avatar URL and is loaded straight into
		// the image view.
		Global.getInstance().getUserInfo().setAvatarUrl(doMain);
		cmanager = new CacheManager();
		Glide.with(mContext)
				.load(doMain)
				.transform(new GlideCircleTransform(mContext, 0))
				.diskCacheStrategy(DiskCacheStrategy.SOURCE)
				.placeholder(R.drawable.default_photo)
				.error(R.drawable.default_photo).crossFade()
				.into(photoImage);
		
		Global.imageFile = null;
		uploadResult();
	}

	@Override
	public void onFailed(int what, String url, Object tag, Exception exception, int responseCode,
			long networkMillis) {
		// Only response code 9999 shows a toast with the exception message; any other failure is
		// silent and changes no state.
		if (responseCode == 9999) {
			ToastUtil.show(mContext, "服务器返回错误：\n" + exception.getMessage(), ToastUtil.LENGTH_LONG);
		}

	}

	@Override
	public void createTitleObj(Context context, HbsHeader.TitleObjects obj) {
		obj.style = 552;
		obj.mTitle = mContext.getString(R.string.personal_data);
		obj.mRightStr = "";
		obj.mListener = this;
	}

	@Override
	public void getTitle(HbsHeader title) {

	}

	@Override
	public boolean OnChildClick(View v) {
		// The header tags its child views with Integer ids; only LEFT_ID is handled, and it closes
		// the screen.
		int tag = (Integer) v.getTag();
		switch (tag) {
		case HbsHeader.LEFT_ID:
			finish();
			break;
		default:
			break;
		}
		return false;
	}
	
	private String path = "";
	
	public void photo() {
		// The camera writes its image to a new timestamped file in the cache dir; path keeps that
		// location for the code_camera and code_zoom cases, which run after the camera returns.
		File file = new File(FileUtil.getCacheDir(), System.currentTimeMillis() + ".jpg");
		path = file.getAbsolutePath();
		Intent getImageByCamera = new Intent("android.media.action.IMAGE_CAPTURE");
		getImageByCamera.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
		this.startActivityForResult(getImageByCamera, code_camera);
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Cancelled results are ignored for every request code.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case RESULT_EDIT_NAME:
				String editResult = data.getStringExtra("editResult");
				nameText.setText(editResult);
				// The nickname changes only on screen and in the global user info; no request is
				// sent from this class.
				Global.getInstance().getUserInfo().setNickname(editResult);
				break;
			case RESULT_EDIT_LOCATION:
				String selectResult = data.getStringExtra("selectResult");
				// 返回地区数据
				if (selectResult != null && !selectResult.equals("")) {
					regionText.setText(selectResult);
				}
				break;

			case code_photo: // 相册
				PhotoUtil.onPhotoFromPick(this, code_zoom, path, data, 100, 100, 1);
				break;
			case code_camera: // 拍照
				PhotoUtil.onPhotoFromCamera(this, code_zoom, path, 100, 100, 1);
				break;
			case code_zoom: // 压缩
				// Decodes the image at path within 500 by 500, recompresses it at quality 50 into
				// a second timestamped cache file, and hands that file on through
				// Global.imageFile.
				bitmap = PhotoUtil.getLocalImage(new File(path), 500, 500);
				String fileName = System.currentTimeMillis() + ".jpg";
				File file = new File(FileUtil.getCacheDir() + "/" + fileName);
				PhotoUtil.compressImage(bitmap, file, 50);
				if (file != null) {
					Global.imageFile = file;
				}
				// onResume, which follows, requests the token for Global.imageFile
				break;
			}

		}
	}
}
