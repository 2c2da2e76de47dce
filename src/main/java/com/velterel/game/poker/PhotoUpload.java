/*
 * Lets the user pick or shoot a photo, crops it to a square, and uploads it with an upload manager
 * under a per-user file name. uploadPhoto starts the chain: requestUploadToken fetches an upload
 * token, and showSelectDialog opens the album or camera. The host activity must forward its
 * results to processActivityResult, which starts the crop and then calls savePhotoImage. Saving
 * and uploading are announced to the caller's Handler with the MSG_ codes, and the crop is posted
 * through that same Handler. The token request and the uploaded key both take their name from
 * getPhotoName.
 */
package com.velterel.game.poker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotoUpload {
  private static final String TempPhotoName = "temp_photo.jpg";
  private static final String TAG = "PhotoUpload";
  /**
   * Request codes passed to startActivityForResult; processActivityResult dispatches on them.
   */
  private static final int CHOOSE_PICTURE = 1;
  private static final int TAKE_PICTURE = 2;
  private static final int CROP_PICTURE = 3; 
  
  private Activity	 mActivity = null;
  private Context 	mContext = null; 
  private Handler	mMessageHandler = null;
  /**
   * Codes sent as empty messages to the Handler given in the constructor, in the order save
   * complete, upload begin, upload complete.
   */
  public	static final int MSG_SAVE_COMPLETE = 0x3e9;
  public	static final int MSG_UPLOAD_BEGIN = 0x3ea;
  public	static final int MSG_UPLOAD_COMPLETE = 0x3eb;
  
  private String	mAppName = "";
  private String	mRequestUrl = "";
  private String	mUserId = "";
  private String	mUserToken = "";
  /**
   * Only a successful token reply sets this value; uploadPhoto clears it so an old token is not
   * reused with a new user.
   */
  private String	mUploadToken = "";
  private Bitmap	mPhotoBmp = null;
  private UploadManager	mUploadManager = null;
  private	AlertDialog	mAlertDialog = null;
 
  public PhotoUpload(Activity	ac, Context con, Handler	h) {
	  mActivity = ac;
	  mContext = con;
	  mMessageHandler = h;
	  mUploadManager = new UploadManager();
  }
  
  public void setAppName(String name) {
	  mAppName = name;
  }
  
  public void setRequestUrl(String url) {
	  mRequestUrl = url;
  }
  
  public void setUserId(String id) {
	  mUserId = id;
  }

  /**
   * Returns false and does nothing when the id or token is null or empty. A true result means the
   * token request was started, not that an upload happened.
   */
  public boolean uploadPhoto(String id, String token) {
	  boolean btry = false;
	  if (id != null && id.length() > 0 && token != null && token.length() > 0) {
		  btry = true;
		  mUserId = id;
		  mUserToken = token;
		  mUploadToken = "";
		  // Drops any dialog left from an earlier attempt so showSelectDialog will build a fresh
		  // one.
		  if (mAlertDialog != null) mAlertDialog.dismiss();
		  mAlertDialog = null;
		  File tmp_dir = new File(getAppStorageDirectory());
		  if(!tmp_dir.exists()){
			  // mkdir creates only the last folder. The cropped photo is saved into this
			  // directory, and the camera writes its temp file here.
			  tmp_dir.mkdir();
		  }
		  requestUploadToken();
	  }
	  return btry;
  }
  
  public void processActivityResult(int requestCode, int resultCode, Intent data) {
	 if (requestCode == CHOOSE_PICTURE) {
		 // Without data, nothing is cropped and the chain stops.
		 if (data != null) startPhotoZoom(data.getData());
	 }
	 else if (requestCode == TAKE_PICTURE){
		 // The camera was told to write into this temp file, so the crop reads the photo from here
		 // rather than from data. A cancelled camera leaves no photo there, so nothing is cropped.
		 if (resultCode != Activity.RESULT_OK) return;
		 startPhotoZoom(Uri.fromFile(new File(getAppStorageDirectory(), TempPhotoName)));
	 }
	 else if ( requestCode == CROP_PICTURE) {
		 // The crop returns its bitmap in the intent extras, which savePhotoImage reads.
		 if (data != null) savePhotoImage(data);
	 }
  }
  
  private void requestUploadToken(){
	  RequestParams params = new RequestParams();
	  params.add("userId", mUserId);
	  params.add("userToken", mUserToken);
	  // This file name must match the key used in uploadPhotoFile, since both come from
	  // getPhotoName; changing the user id between the two would make them differ.
	  params.add("fileName", getPhotoName());
	  
	  AsyncHttpUtil.client.get(mRequestUrl, params, new JsonHttpResponseHandler(){
		  //基类AsyncHttpResponseHandler成功后的回调
		  @Override
		  public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
			  super.onSuccess(statusCode, headers, response);
			  Log.d(TAG, "onSuccess : " + response.toString());
			  try {
				  // Only a reply with result "success" and a token opens the dialog. Any other
				  // reply, or a failure, ends the chain with just a log line.
				  if (response.has("result") && response.getString("result").equals("success")) {
					  if (response.has("token")) {
						  mUploadToken = response.getString("token");
						  Log.d(TAG, "token => " + mUploadToken);
						  // This opens a dialog, so the reply must be delivered on a thread that
						  // can show UI.
						  showSelectDialog();
					  }
				  }
			  } catch (JSONException e) {
				e.printStackTrace();
			  }
		  }
		  //基类AsyncHttpResponseHandler失败后的回调
		  @Override
		  public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
			  super.onFailure(statusCode, headers, throwable, errorResponse);
			  Log.d(TAG, "onFailure : " + errorResponse);
		  }
		  //基类AsyncHttpResponseHandler请求结束后(不管成功失败)的回调
		  @Override
		  public void onFinish() {
			  super.onFinish();
			  Log.d(TAG,"onFinish");
		  }
		});
  }
  
  private void showSelectDialog() {
	  // A dialog already on screen is kept, so a second token reply does not stack another one.
	  if (mAlertDialog == null || !mAlertDialog.isShowing()) {
		  mAlertDialog = new AlertDialog.Builder(mContext).setTitle("设置头像")
					.setNegativeButton("相册", new DialogInterface.OnClickListener() {
						  @Override
						  public void onClick(DialogInterface dialog, int which) {
							  dialog.dismiss();
							  Intent intent = new Intent(Intent.ACTION_PICK, null);
							  intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
							  mActivity.startActivityForResult(intent, CHOOSE_PICTURE);
						  }}).setPositiveButton("拍照", new DialogInterface.OnClickListener() {
							  public void onClick(DialogInterface dialog, int which) {
								  dialog.dismiss();
								  Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
								  // The camera writes its full photo to the temp file in the
								  // storage directory, and the TAKE_PICTURE branch reads it from
								  // there.
								  intent.putExtra(MediaStore.EXTRA_OUTPUT,
										  Uri.fromFile(new File(getAppStorageDirectory(), TempPhotoName)));
								  mActivity.startActivityForResult(intent, TAKE_PICTURE);
							  }
						  }).show();
	  }
  }

  private void startPhotoZoom(final Uri uri) {
      //请求裁剪  
	  mMessageHandler.postDelayed(new Runnable() {
		  @Override
		  public void run() {
		      Intent intent = new Intent("com.android.camera.action.CROP");  
		      intent.setDataAndType(uri, "image/*");  
		      intent.putExtra("crop", "true");  
		      // The crop uses a 1:1 aspect and a 150 × 150 output. return-data asks for the bitmap
		      // in the result extras under "data" instead of in a file.
		      intent.putExtra("aspectX", 1);
		      intent.putExtra("aspectY", 1);  
		      intent.putExtra("outputX", 150);  
		      intent.putExtra("outputY", 150);  
		      intent.putExtra("return-data", true);  
		      mActivity.startActivityForResult(intent, CROP_PICTURE);  
		      Log.d(TAG, String.format("startPhotoZoom thread id => %d", Thread.currentThread().getId()));
		  }
	  }, 300);
  }  

  private void savePhotoImage(Intent picdata)   {  
      Bundle bundle = picdata.getExtras();  
      if (bundle != null){  
          // Kept in mPhotoBmp so getPhotoBitmap can return the cropped image after the save.
          mPhotoBmp = bundle.getParcelable("data");  
          if (mPhotoBmp != null) {  
        	  // The file is written before the upload starts, because the upload reads from
        	  // getSavePhotoPath(). A failed save uploads nothing.
        	  if (saveFile(mPhotoBmp)) {
        		  mMessageHandler.sendEmptyMessage(MSG_SAVE_COMPLETE);
        		  uploadPhotoFile();
        	  }
          }
          else Log.d(TAG, "bitmap is null!");
      }  
  }  
  
  /**
   * Writes the bitmap to getSavePhotoPath(), replacing any older file of the same name. An open or
   * write error returns false.
   */
  private boolean saveFile(Bitmap bm) {
	  BufferedOutputStream bos;
	  try {
		bos = new BufferedOutputStream(new FileOutputStream(getSavePhotoPath()));
		// Uses JPEG at quality 80. Returns false when the JPEG could not be written.
		try {
			boolean saved = bm.compress(Bitmap.CompressFormat.JPEG, 80, bos);
			bos.flush();
			return saved;
		} finally {
			// close runs after flush whether or not compress succeeded, so the file handle is
			// always released.
			bos.close();
		}
	  } catch (IOException e) {
		e.printStackTrace();
		return false;
	  }
  }
  
  private void uploadPhotoFile() {
	  mMessageHandler.sendEmptyMessage(MSG_UPLOAD_BEGIN);
	  UploadOptions opt = new UploadOptions(null,null, true, null, null);
	  // Uploads the saved file with the stored token, under the key from getPhotoName.
	  mUploadManager.put(getSavePhotoPath(), getPhotoName(), mUploadToken,
			  new UpCompletionHandler(){
		  @Override
		  public void complete(String key,ResponseInfo info,JSONObject response) {
			  Log.i(TAG, key + info);
			  // Sent without checking info, so this message marks the end of the upload rather
			  // than its success.
			  mMessageHandler.sendEmptyMessage(MSG_UPLOAD_COMPLETE);
		  }
	  },opt);
  }
  
  public String getPhotoName() {
	  // For user "42" this is "42_photo.jpg"; with no user id, every upload uses "photo.jpg".
	  return (mUserId.length() > 0) ? (mUserId+"_photo.jpg") : "photo.jpg";
  }
  
  public String getAppStorageDirectory() {
	  // With an app name, the path is external storage plus "/name/", else external storage plus
	  // "/". It ends in a slash so a file name can be appended.
	  return (mAppName.length() > 0) ? (Environment.getExternalStorageDirectory() + "/" 
	  + mAppName + "/") : (Environment.getExternalStorageDirectory() + "/");
  }
  
  /**
   * For example, app name "game" and user "42" give external storage plus "/game/42_photo.jpg".
   */
  public String getSavePhotoPath() {
	  return getAppStorageDirectory()+getPhotoName();
  }
  
  public Bitmap getPhotoBitmap() {
	  return mPhotoBmp;
  }
}
