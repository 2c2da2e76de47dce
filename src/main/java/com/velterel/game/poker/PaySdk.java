/*
 * Starts a payment through PaySDKApi and styles its dialog for known prices. The caller sets the
 * public fields and then calls pay. pay builds a request with the charge point and user id, picks
 * a background image by price through setCustomBgWithLayout, and shows the result as a toast. The
 * constructor initializes the SDK with the activity, which setCustomBgWithLayout also uses for
 * screen size and drawables, and onDestroy ends the SDK session.
 */
package com.velterel.game.poker;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.velterel.game.poker.lenovo.PokerGame;
import com.velterel.game.poker.lenovo.R;
import com.lenovo.paysdk.IPayResultCallback;
import com.lenovo.paysdk.PayRequest;
import com.lenovo.paysdk.PaySDKApi;

public class PaySdk {
	private static final String TAG = "PaySdk";
	/**
	 * Set these before pay(). chargePoint goes into the request, while price only selects the
	 * dialog image.
	 */
	public 	String	chargePoint = "";
	public 	String	productName = "";
	public 	int		price = 0;
	/**
	 * Sent as CallbackData so the payment result can be matched to this user.
	 */
	public  String 	userId = "";
	
	private Activity activity = null;
	public  PaySdk(Activity ac) {
		activity = ac;
		PaySDKApi.init(activity);
	}
	
	public void onDestroy(){
		PaySDKApi.exit();
	}
	
	public void pay() {
		PayRequest pay = new PayRequest();
		pay.addParam("ChargePoint", chargePoint);
		pay.addParam("CallbackData", userId);
		// Prices 29, 49, 99, 299 and 699 map to vip1 through vip5, and 2, 10, 30, 50, 100 and 500
		// map to price1 through price6. Any other price leaves the SDK's default dialog look.
		if (29 ==price) {
			setCustomBgWithLayout(pay,"assets:/pay_img/vip1.png");
		}
		else if (49 == price) {
			setCustomBgWithLayout(pay,"assets:/pay_img/vip2.png");
		}
		else if (99 == price) {
			setCustomBgWithLayout(pay,"assets:/pay_img/vip3.png");
		}
		else if (299 == price) {
			setCustomBgWithLayout(pay,"assets:/pay_img/vip4.png");
		}
		else if (699 == price) {
			setCustomBgWithLayout(pay,"assets:/pay_img/vip5.png");
		}
		else if (2 == price) {
			setCustomBgWithLayout(pay,"assets:/pay_img/price1.png");
		}
		else if (10 == price) {
			setCustomBgWithLayout(pay,"assets:/pay_img/price2.png");
		}
		else if (30 == price) {
			setCustomBgWithLayout(pay,"assets:/pay_img/price3.png");
		}
		else if (50 == price) {
			setCustomBgWithLayout(pay,"assets:/pay_img/price4.png");
		}
		else if (100 == price) {
			setCustomBgWithLayout(pay,"assets:/pay_img/price5.png");
		}
		else if (500 == price) {
			setCustomBgWithLayout(pay,"assets:/pay_img/price6.png");
		}
		// The payment is launched on PokerGame.pokerGame, not on the activity given to the
		// constructor, and the callback reports the outcome through that game's toast.
		PaySDKApi.pay(PokerGame.pokerGame, pay, new IPayResultCallback(){

			@Override
			public void onPayResult(ResultBean result) {
				if (result != null && result.isSuccess()) {
					Log.d(TAG,"pay succeed");
					PokerGame.pokerGame.toastCallbackInfo("支付成功");
				}else {
					PokerGame.pokerGame.toastCallbackInfo(
							String.format("支付失败，错误代码：%d",result.getDetailCode()));
				}
			}
			
		});
	}
	
	private  void setCustomBgWithLayout(PayRequest payRequest,String dialogbgFilename) {
		WindowManager wm = (WindowManager)activity.getSystemService(Context.WINDOW_SERVICE);

		
		float realPicWidth = 554;
		float realPicHeight = 382;
		// scale makes the image span 60% of the display width. On a 1280 px wide display, scale =
		// 768 / 554 ≈ 1.386, giving an image of 768 × 529 px.
		float scale = (wm.getDefaultDisplay().getWidth()*0.6f) / realPicWidth;
		ViewGroup.LayoutParams vipImageParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		
		vipImageParams.width = (int)(realPicWidth*scale);
		vipImageParams.height =  (int)(realPicHeight*scale);

		Drawable cancleDrawable=activity.getResources().getDrawable(R.drawable.button_close);
		RelativeLayout.LayoutParams closeparams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		closeparams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		closeparams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		// Margins are scaled and then converted from dp to pixels, so they grow with both screen
		// width and density. The sizes set below are scaled pixels only; for example, 58 × 1.386
		// truncates to 80 px.
		closeparams.rightMargin = (int) applyDPFloat(activity,15*scale);
		closeparams.topMargin = (int) applyDPFloat(activity,15*scale);
		closeparams.width = (int)(58*scale);
		closeparams.height = (int)(58*scale);
		
		Drawable okDrawable=activity.getResources().getDrawable(R.drawable.button_ok);
		RelativeLayout.LayoutParams okBtnParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		okBtnParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		okBtnParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		okBtnParams.bottomMargin = (int) applyDPFloat(activity,25*scale);
		// With scale 1.386 the OK button is 196 × 69 px and sits centered at the bottom.
		okBtnParams.width = (int)(142*scale);
		okBtnParams.height = (int)(50*scale);
		payRequest.setVipBgImageUI(dialogbgFilename, vipImageParams);
		payRequest.setOKButtonUI(okBtnParams, okDrawable);
		payRequest.setCancleButtonUI(closeparams, cancleDrawable);
	}
	
	/**
	 * Converts dp to pixels using the display density, so 20 dp at density 2 gives 40 px.
	 */
	private static float applyDPFloat(Context context, float dipValue) {
		DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, displayMetrics);
	}
}
