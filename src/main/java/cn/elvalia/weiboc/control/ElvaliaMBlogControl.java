package cn.elvalia.weiboc.control;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import cn.elvalia.weiboc.WeiboConApplication;
import cn.elvalia.weiboc.data.UserToken;
import cn.elvalia.weiboc.data.db.UserTokenTable;
import cn.elvalia.weiboc.util.ConfigUtil;
import cn.elvalia.weiboc.util.Sysinfo;
import cn.elvalia.weiboc.util.Utils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import bravelio.DirectMessage;
import bravelio.Status;
import bravelio.Trends;
import bravelio.User;
import bravelio.WeiboException;
import bravelio.http.BASE64Encoder;
import bravelio.http.HttpClient;
import bravelio.http.PostParameter;
import bravelio.http.Response;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ElvaliaMBlogControl {
	private static final String TAG="ElvaliaMBlogControl";
	public static final int REG_PHONE = 101;
	private static ElvaliaMBlogControl mBControl=null;
	private Context mContext;
	private final String BaseURL = "http://t.mblogctl.example/";
	private final String STD = "a1.0";
	private HttpClient http = null;
	public static final String MFG="MAX012_S0120418";
	private Sysinfo mSysinfo;
	private String mRegisterPassword;
	
	public ElvaliaMBlogControl(){

	}
	public ElvaliaMBlogControl(Context ctx){
		mContext=ctx;
		mSysinfo= new Sysinfo(mContext);
	}
	
	public static ElvaliaMBlogControl getInstance(Context ctx){
		if (mBControl==null){
			mBControl=new ElvaliaMBlogControl(ctx);
		}
		return mBControl;
	}
	
	public String getKeys(){
		String keys= mContext.getSharedPreferences("maxi_preference",
		Context.MODE_PRIVATE).getString("keys", "null");
		if("null".equals(keys)||TextUtils.isEmpty(keys)){
			try{
				// register the phone and read the stored key again
				if(isSuccess(reg(), REG_PHONE)){
					keys= getKeys();
				}
			}catch (Exception e) {
				Log.e(TAG, e.getMessage(),e);
			}
		}
		return keys;
	}
	
	public String getKeys2(){
		JSONObject obj =null;
		try {
			obj = reg();
			if ("true".equals(obj.get("ResultBoolean").toString())) {
				return obj.get("ResultObj").toString();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e){
			e.printStackTrace();
		}
		return "";
	}
	
	public String getAppVersionName(Context context) {
        String versionName = "";
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            versionName = pi.versionName;
            if (versionName == null || versionName.length() <= 0) {
                return "";
            }
        } catch (Exception e) {
            Log.e("VersionInfo", "Exception", e);
        }
        return versionName;
    }
	
	public String getMCCMNC(){
		TelephonyManager mTelephonyMgr = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
		String imsi = mTelephonyMgr.getSubscriberId();
		String sub = "460";
		if(imsi!=null && imsi.length()>=5){
			try{
				sub= imsi.substring(0,5);
			}catch (Exception e) {
			}
		}
		return sub;
	}
	
	public void sendSMS(String phonenumber,String password){
		SmsManager sms = SmsManager.getDefault();
		PendingIntent pt = PendingIntent.getBroadcast(mContext, 0, new Intent(), 0);
		//发送注册短信 
		try{
			if("sina".equals(ConfigUtil.currentUserType)){
				sms.sendTextMessage(getSmsNumber(ConfigUtil.currentUserType), null, 
						"\u6211\u6b63\u5728\u7528@mblogctl\u5fae\u535a\u63a7 \u624b\u673a\u5ba2\u6237\u7aef\u73a9\u65b0\u6d6a\u5fae\u535a\uff0c\u8f7b\u677e\u5206\u4eab\u65b0\u9c9c\u4e8b\uff0c\u65e0\u65f6\u65e0\u523b\u5728\u5fae\u535a\uff01", pt, null);
			}else if("sohu".equals(ConfigUtil.currentUserType)){
				sms.sendTextMessage(getSmsNumber(ConfigUtil.currentUserType), null, "zc"+password, pt, null);
			}
		}catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}
	
	public JSONObject checkRegister(String phonenumber) throws Exception{
		String	password= getRegisterPassword();
		return register(phonenumber,password,ConfigUtil.currentUserType,password);
	}
	
	public JSONObject checkRegister(String phonenumber,String yzm) throws Exception{
		return register(phonenumber,yzm,ConfigUtil.currentUserType,yzm);
	}
	
	public JSONObject checkRegister() throws Exception{
		return checkRegister(mSysinfo.getPhoneNumber());
	}
	

	
	/**
	 * 手机注册的密码：六位随机数字，本进程内只生成一次，注册短信、注册和随后的登录都用它
	 */
	public synchronized String getRegisterPassword(){
		if(mRegisterPassword==null){
			mRegisterPassword= String.valueOf(1000000+new SecureRandom().nextInt(1000000)).substring(1);
		}
		return mRegisterPassword;
	}
	
	public void gotoRegister(String phonenumber){
		String	password= getRegisterPassword();
		sendSMS(phonenumber,password);
	}

	public void gotoRegister(){
		gotoRegister(mSysinfo.getPhoneNumber());
	}
	
	private void saveMaxiPreferences(String[] key,String[] value){
		SharedPreferences preferences = mContext.getSharedPreferences("maxi_preference",
		Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = preferences.edit();
		for(int i=0;i<key.length;i++){
			edit.putString(key[i], value[i]);	
		}
		edit.commit();
	}
	private void saveMaxiPreferences(String key,String value){
		SharedPreferences preferences = mContext.getSharedPreferences("maxi_preference",
		Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = preferences.edit();
		edit.putString(key, value);
		edit.commit();
	}
	
	private String getMaxiPreferences(String key)
	{
		SharedPreferences preferences = mContext.getSharedPreferences("maxi_preference",
		Context.MODE_PRIVATE);
		return preferences.getString(key, null);
	}
	/**
	 * 配置步骤1：新用户注册到服务器
	 */
	public JSONObject reg() throws Exception {
		List<GetParameter> parameters = new ArrayList<GetParameter>();
		parameters.add(new GetParameter("std", STD));
		parameters.add(new GetParameter("action", "1001"));
		parameters.add(new GetParameter("mccmnc", mSysinfo.getSimOperator()));
		parameters.add(new GetParameter("ukey", "1"));
		parameters.add(new GetParameter("mfg", MFG));
		parameters.add(new GetParameter("sw_ver", getAppVersionName(mContext)));
		parameters.add(new GetParameter("la_ver", STD));
		parameters.add(new GetParameter("imei", mSysinfo.getSimSerialNumber()));
		parameters.add(new GetParameter("imsi", mSysinfo.getSubscriberId()));
		parameters.add(new GetParameter("model", mSysinfo.getModel()));
		parameters.add(new GetParameter("osver", mSysinfo.getReleaseVersion()));
		parameters.add(new GetParameter("brand", mSysinfo.getManufacturer()));
		parameters.add(new GetParameter("telco", mSysinfo.getNetworkOperatorName()));
		parameters.add(new GetParameter("screensize", mSysinfo.getDisplayHeight()+"x"+mSysinfo.getDisplayWidth()));
		parameters.add(new GetParameter("udid", mSysinfo.getLocalMacAddress()));
		return get(BaseURL + "reg.aspx", parameters);
	}
	
	public JSONObject login() throws Exception {
//		keys：服务器分配给手机的唯一编号
//		cunn：当前手机链接网络的类型
		List<GetParameter> parameters = new ArrayList<GetParameter>();
		parameters.add(new GetParameter("keys", WeiboConApplication.getKeys()));
		parameters.add(new GetParameter("cunn", String.valueOf(Utils.connType)));
		return get(BaseURL + "login.aspx", parameters);
	}
	
	public JSONObject bind(String blog,String token,String secret,String username,String uid) throws Exception{
		String userBase64 = null;
		try {
			userBase64 = new BASE64Encoder().encode(username.getBytes("gb2312"));
		} catch (UnsupportedEncodingException e) {
			Log.d("ElvaliaMBlogControl: ", "不支持编码！");
		}
		catch (NullPointerException nullPointerException){
			Log.d("ElvaliaMBlogControl: ", "Username为NULL！");
		}
		List<GetParameter> parameters = new ArrayList<GetParameter>();
		parameters.add(new GetParameter("u", token));
		parameters.add(new GetParameter("p", secret));
		parameters.add(new GetParameter("std", STD));
		parameters.add(new GetParameter("keys", WeiboConApplication.getKeys()));
		parameters.add(new GetParameter("imsi", mSysinfo.getSubscriberId()));
		parameters.add(new GetParameter("blog", blog));
		parameters.add(new GetParameter("status", "public"));
		parameters.add(new GetParameter("gz", "0"));
		parameters.add(new GetParameter("itemid", uid));
		parameters.add(new GetParameter("screenname", userBase64));
		return get(BaseURL + "set.aspx", parameters);
	}
	
	public JSONObject unBind(String blog,String token,String secret) throws Exception{
		List<GetParameter> parameters = new ArrayList<GetParameter>();
		parameters.add(new GetParameter("blog", blog));
		parameters.add(new GetParameter("u", token));
		parameters.add(new GetParameter("p", secret));
		parameters.add(new GetParameter("std", STD));
		parameters.add(new GetParameter("keys", WeiboConApplication.getKeys()));
		parameters.add(new GetParameter("imsi", mSysinfo.getSubscriberId()));
		return get(BaseURL + "delblog.aspx", parameters);
	}
	public JSONArray getBindList() throws Exception{
		List<GetParameter> parameters = new ArrayList<GetParameter>();
		parameters.add(new GetParameter("std", STD));
		parameters.add(new GetParameter("keys", WeiboConApplication.getKeys()));
		parameters.add(new GetParameter("imsi", mSysinfo.getSubscriberId()));
		return getJsonArray(BaseURL + "getconfig.aspx", parameters);
	}
	
	public void unBindList() throws Exception{
		List<UserToken> users = getBindWeiboList();
		int i = 0;
		for (i = 0; i < users.size(); i++) {
			UserToken user = users.get(i);
			unBind( user.getChannel(), user.getToken(), user.getSecret());
		}
		UserTokenTable userToken = new UserTokenTable(mContext);
		List<UserToken> dbusers = userToken.getAllUsersRemember();
		for (i = 0; i < dbusers.size(); i++) {
			UserToken token = dbusers.get(i);
		}
	}
	
	public List<UserToken> getBindWeiboList() throws Exception{
		JSONArray synWeiboList = getBindList();
		List<UserToken> mlList = null;
		if (synWeiboList != null) {
			mlList = new ArrayList<UserToken>();
			JSONObject job;
			for (int i = 0; i < synWeiboList.length(); ++i) {
				try {
					job = synWeiboList.getJSONObject(i);
					UserToken tokenWrapper = new UserToken();
					tokenWrapper.setToken(job.getString("Token"));
					tokenWrapper.setSecret(job.getString("TokenSecret"));
					tokenWrapper.setUser_id(job.getString("UserID"));
					tokenWrapper.setUserName(job.getString("UserName"));
					tokenWrapper.setChannel(job.getString("Blog"));
					mlList.add(tokenWrapper);
				} catch (JSONException e) {
					Log.e(TAG, e.getMessage(), e);
				}  catch (Exception e) {
					Log.e(TAG, e.getMessage(), e);
				}
			}
		}
		return mlList;
	}
	
	public List<Status> getPublicNews(String blog,String page){
		List<Status> mList=null;
		List<GetParameter> parameters = new ArrayList<GetParameter>();
		parameters.add(new GetParameter("blog", blog));
		parameters.add(new GetParameter("keys", WeiboConApplication.getKeys()));
		parameters.add(new GetParameter("std", STD));
		parameters.add(new GetParameter("page", page));
		try{
			mList=Status.constructStatuses(getResponse(BaseURL + "portal/portal_6_1.aspx", parameters),"gb2312");
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
		return mList;
	}
	
	public List<User> getStarsUser(String blog,String page){
		List<User> mList=null;
		List<GetParameter> parameters = new ArrayList<GetParameter>();
		parameters.add(new GetParameter("blog", blog));
		parameters.add(new GetParameter("keys", WeiboConApplication.getKeys()));
		parameters.add(new GetParameter("std", STD));
		parameters.add(new GetParameter("page", page));
		String urlString="";
		if("sina".equalsIgnoreCase(blog)){
			urlString = "portal/users_suggestion_sina_1.aspx";
			try{
				mList=User.constructUser(getResponse(BaseURL + urlString, parameters),"gb2312");
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
			}
		}else if("sohu".equalsIgnoreCase(blog)){
			urlString = "portal/users_suggestion_sohu.aspx";
			try{
				mList=User.constructUser(getResponse(BaseURL + urlString, parameters),"gb2312", true);
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
			}
		}else if("qq".equalsIgnoreCase(blog)){
			urlString = "portal/users_suggestion_qq.aspx";
			try{
				mList=User.constructUser(getResponse(BaseURL + urlString, parameters),"gb2312", "qq");
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
			}
		}else if("wangyi".equalsIgnoreCase(blog)){
			urlString = "portal/users_suggestion_wangyi.aspx";
			try{
				mList=User.constructUser(getResponse(BaseURL + urlString, parameters),"gb2312", false);
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
			}
		}
		return mList;
	}
	
	public List<Trends> getPublicHottop(String blog,String page){
		List<Trends> mList=null;
		List<GetParameter> parameters = new ArrayList<GetParameter>();
		parameters.add(new GetParameter("blog", blog));
		parameters.add(new GetParameter("keys", WeiboConApplication.getKeys()));
		parameters.add(new GetParameter("std", STD));
		parameters.add(new GetParameter("page", page));
		String urlString="";
		if("sina".equalsIgnoreCase(blog)){
			urlString = "portal/hot_trend_sina.aspx";
			try{
				mList=Trends.constructTrendsList(getResponse(BaseURL + urlString, parameters),"gb2312",false);
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
			}
		}else if("sohu".equalsIgnoreCase(blog)){
			// no hot topics are loaded for sohu
		}else if("qq".equalsIgnoreCase(blog)){
			urlString = "portal/hot_trend_qq.aspx";
			try{
				mList=Trends.constructTrendsList(getResponse(BaseURL + urlString, parameters).asString("gb2312"),888);
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
			}
		}else if("wangyi".equalsIgnoreCase(blog)){
			urlString = "portal/hot_trend_wangyi.aspx";
			try{
				mList=Trends.constructTrendsList(getResponse(BaseURL + urlString, parameters),"gb2312");
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
			}
		}
		return mList;
	}
	
	public List<Status> getPublicTrendStatus(String blog,String page,String trend) throws WeiboException{
		List<Status> mList=null;
		List<GetParameter> parameters = new ArrayList<GetParameter>();
		parameters.add(new GetParameter("blog", blog));
		parameters.add(new GetParameter("keys", WeiboConApplication.getKeys()));
		try {
			parameters.add(new GetParameter("trend", new BASE64Encoder().encode(trend.getBytes("gb2312"))));
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, e.getMessage(), e);
		}
		parameters.add(new GetParameter("std", STD));
		parameters.add(new GetParameter("page", page));
		String urlString="";
		if("sina".equalsIgnoreCase(blog)){
			urlString = "portal/hot_status_sina.aspx";
			try{
				mList=Status.constructStatuses(getResponse(BaseURL + urlString, parameters),"gb2312");
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
			}
		}else if("sohu".equalsIgnoreCase(blog)){
			mList = null;
		}else if("qq".equalsIgnoreCase(blog)){
			urlString = "portal/hot_status_qq.aspx";
			try{
				mList=Status.constructStatuses(getResponse(BaseURL + urlString, parameters).asString("gb2312"));
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
			}
		}else if("wangyi".equalsIgnoreCase(blog)){
			urlString = "portal/hot_status_wangyi.aspx";
			try{
				mList=Status.constructStatuses(getResponse(BaseURL + urlString, parameters),"gb2312");
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
			}
		}
		
		return mList;
	}
	
	public List<Status> getPublicForword(String blog,String page){//获取转发排行榜
		List<Status> mList=null;
		List<GetParameter> parameters = new ArrayList<GetParameter>();
		parameters.add(new GetParameter("blog", blog));
		parameters.add(new GetParameter("keys", WeiboConApplication.getKeys()));
		parameters.add(new GetParameter("std", STD));
		parameters.add(new GetParameter("page", page));
		String urlString="";
		if("sina".equalsIgnoreCase(blog)){
			urlString = "portal/top_retweet_sina.aspx";
			try{
				mList=Status.constructStatuses(getResponse(BaseURL + urlString, parameters),"gb2312");
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
			}
		}else if("sohu".equalsIgnoreCase(blog)){
			mList=null;
		}else if("qq".equalsIgnoreCase(blog)){
			urlString = "portal/top_retweet_qq.aspx";
			try{
				mList=Status.constructStatuses(getResponse(BaseURL + urlString, parameters).asString("gb2312"));
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
			}
		}else if("wangyi".equalsIgnoreCase(blog)){
			urlString = "portal/top_retweet_wangyi.aspx";
			try{
				mList=Status.constructStatuses(getResponse(BaseURL + urlString, parameters), "gb2312", "wangyi");
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
			}
		}
		return mList;
	}
	
	public List<Status> getDefaultForword(String blog){
		List<Status> mList=new ArrayList<Status>();
		Status status= new Status();
		status.setId("mblogctl");
		status.setCreatedAt(new Date(System.currentTimeMillis()));
		mList.add(status);
		return mList;
	}
	public List<Status> getPublicBrowser(String blog,String page){
		List<Status> mList=null;
		List<GetParameter> parameters = new ArrayList<GetParameter>();
		parameters.add(new GetParameter("blog", blog));
		parameters.add(new GetParameter("keys", WeiboConApplication.getKeys()));
		parameters.add(new GetParameter("std", STD));
		parameters.add(new GetParameter("page", page));
		String urlString="";
		if("sina".equalsIgnoreCase(blog)){
			urlString = "portal/public_timeline_sina.aspx";
			try{
				mList=Status.constructStatuses(getResponse(BaseURL + urlString, parameters),"gb2312");
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
			}
		}else if("sohu".equalsIgnoreCase(blog)){
			urlString = "portal/public_timeline_sohu.aspx";
			try{
				mList=Status.constructStatuses(getResponse(BaseURL + urlString, parameters),"gb2312");
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
			}
		}else if("qq".equalsIgnoreCase(blog)){
			urlString = "portal/public_timeline_qq.aspx";
			try{
				mList=Status.constructStatuses(getResponse(BaseURL + urlString, parameters).asString("gb2312"));
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
			}
		}else if("wangyi".equalsIgnoreCase(blog)){
			urlString = "portal/public_timeline_wangyi.aspx";
			try{
				mList=Status.constructStatuses(getResponse(BaseURL + urlString, parameters), "gb2312");
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
			}
		}
		return mList;
	}
	
	
	public List<Status> getPublicStars(String blog,String page,String mblogid){
		List<Status> mList=null;
		List<GetParameter> parameters = new ArrayList<GetParameter>();
		parameters.add(new GetParameter("blog", blog));
		parameters.add(new GetParameter("keys", WeiboConApplication.getKeys()));
		parameters.add(new GetParameter("std", STD));
		parameters.add(new GetParameter("itemid", mblogid));
		parameters.add(new GetParameter("page", page));
		String urlString="";
		if("sina".equalsIgnoreCase(blog)){
			urlString = "portal/user_timeline_sina.aspx";
			try{
				mList=Status.constructStatuses(getResponse(BaseURL + urlString, parameters),"gb2312");
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
			}
		}else if("sohu".equalsIgnoreCase(blog)){
			urlString = "portal/user_timeline_sohu.aspx";
			try{
				mList=Status.constructStatuses(getResponse(BaseURL + urlString, parameters),"gb2312");
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
			}
		}else if("qq".equalsIgnoreCase(blog)){
			urlString = "portal/user_timeline_qq.aspx";
			try{
				mList=Status.constructStatuses(getResponse(BaseURL + urlString, parameters).asString("gb2312"));
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
			}
		}else if("wangyi".equalsIgnoreCase(blog)){
			urlString = "portal/user_timeline_wangyi.aspx";
			try{
				mList=Status.constructStatuses(getResponse(BaseURL + urlString, parameters), "gb2312");
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
			}
		}
		return mList;
	}
	
	public JSONObject updateStatus(String blog,String token,String secret,String text) throws Exception
	{
		String dataBase64 =null;
		try {
			dataBase64 = new BASE64Encoder().encode(text.getBytes("gb2312"));
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, e.getMessage(), e);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
		List<GetParameter> parameters = new ArrayList<GetParameter>();
		parameters.add(new GetParameter("blog", blog));
		parameters.add(new GetParameter("u", token));
		parameters.add(new GetParameter("p", secret));
		parameters.add(new GetParameter("std", STD));
		parameters.add(new GetParameter("keys", WeiboConApplication.getKeys()));
		parameters.add(new GetParameter("data", dataBase64));
		return get(BaseURL + blog + "/status_post.aspx", parameters);
	}
	
	 /**
	    * 发送带图片的微博
	    * @param text 微博内容
	    * @param item 图片文件
	    * @return server response
	    */
	   public JSONObject updateStatus(String blog,String token,String secret,String text,File item)
	           throws WeiboException {
			String dataBase64 =null;
			try {
				dataBase64 = new BASE64Encoder().encode(text.replaceAll("\n", "").replaceAll("\r", "").getBytes("gb2312"));
				
			} catch (UnsupportedEncodingException e) {
				Log.e(TAG, e.getMessage(), e);
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
			}
			PostParameter[] parameter = new PostParameter[] { 
					new PostParameter("blog", blog),
					new PostParameter("u", token),
					new PostParameter("p", secret),
					new PostParameter("std", STD), 
					new PostParameter("keys", WeiboConApplication.getKeys()),
					new PostParameter("data", dataBase64)};
	           if (http == null) {
	               http = new HttpClient();
	           }
	           Response res = http.multPartURL("upload", "http://t.mblogctl.example/postphoto.aspx", parameter, item, false);
	           return res.asJSONObject();
	   }
	   public JSONObject forwordStatus(String blog,String token,String secret,String mblogid,String text,String comment) throws Exception
		{
			
			String dataBase64 =null;
			try {
				dataBase64 = new BASE64Encoder().encode(text.getBytes("gb2312"));
				
			} catch (UnsupportedEncodingException e) {
				Log.e(TAG, e.getMessage(), e);
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
			}
			List<GetParameter> parameters = new ArrayList<GetParameter>();
			
			parameters.add(new GetParameter("blog", blog));
			parameters.add(new GetParameter("u", token));
			parameters.add(new GetParameter("p", secret));
			parameters.add(new GetParameter("std", STD));
			parameters.add(new GetParameter("keys", WeiboConApplication.getKeys()));
			parameters.add(new GetParameter("imsi", mSysinfo.getSubscriberId()));
			parameters.add(new GetParameter("other", ""));
			parameters.add(new GetParameter("itemid", mblogid));
			parameters.add(new GetParameter("data", dataBase64));
			parameters.add(new GetParameter("comment", comment));
			
			return get(BaseURL + blog + "/status_forward.aspx", parameters);
		}
	   
	   public JSONObject replyStatus(String blog,String token,String secret,String mblogid,String text) throws Exception
		{
			
			String dataBase64 =null;
			try {
				dataBase64 = new BASE64Encoder().encode(text.getBytes("gb2312"));
				
			} catch (UnsupportedEncodingException e) {
				Log.e(TAG, e.getMessage(), e);
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
			}
			List<GetParameter> parameters = new ArrayList<GetParameter>();
			
			parameters.add(new GetParameter("blog", blog));
			parameters.add(new GetParameter("u", token));
			parameters.add(new GetParameter("p", secret));
			parameters.add(new GetParameter("std", STD));
			parameters.add(new GetParameter("keys", WeiboConApplication.getKeys()));
			parameters.add(new GetParameter("imsi", mSysinfo.getSubscriberId()));
			parameters.add(new GetParameter("other", ""));
			parameters.add(new GetParameter("itemid", mblogid));
			parameters.add(new GetParameter("data", dataBase64));
			
			return get(BaseURL + blog + "/status_reply.aspx", parameters);
		}
	   public JSONObject replyStatus(String blog,String token,String secret,String mblogid,String text,String screenname) throws Exception
		{
			
			String dataBase64 =null;
			String sn=null;
			try {
				dataBase64 = new BASE64Encoder().encode(text.getBytes("gb2312"));
				sn= new BASE64Encoder().encode(screenname.getBytes("gb2312"));
			} catch (UnsupportedEncodingException e) {
				Log.e(TAG, e.getMessage(), e);
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
			}
			List<GetParameter> parameters = new ArrayList<GetParameter>();
			
			parameters.add(new GetParameter("blog", blog));
			parameters.add(new GetParameter("u", token));
			parameters.add(new GetParameter("p", secret));
			parameters.add(new GetParameter("std", STD));
			parameters.add(new GetParameter("keys", WeiboConApplication.getKeys()));
			parameters.add(new GetParameter("imsi", mSysinfo.getSubscriberId()));
			parameters.add(new GetParameter("itemid", mblogid));
			parameters.add(new GetParameter("other", ""));
			parameters.add(new GetParameter("data", dataBase64));
			parameters.add(new GetParameter("sn", sn));
			return get(BaseURL + blog + "/status_reply.aspx", parameters);
		}
	   public JSONObject replyStatus(String blog,String token,String secret,String mblogid,String text,String screenname,String cid) throws Exception
		{
			
			String dataBase64 =null;
			String sn=null;
			try {
				dataBase64 = new BASE64Encoder().encode(text.getBytes("gb2312"));
				sn= new BASE64Encoder().encode(screenname.getBytes("gb2312"));
			} catch (UnsupportedEncodingException e) {
				Log.e(TAG, e.getMessage(), e);
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
			}
			List<GetParameter> parameters = new ArrayList<GetParameter>();
			
			parameters.add(new GetParameter("blog", blog));
			parameters.add(new GetParameter("u", token));
			parameters.add(new GetParameter("p", secret));
			parameters.add(new GetParameter("std", STD));
			parameters.add(new GetParameter("keys", WeiboConApplication.getKeys()));
			parameters.add(new GetParameter("imsi", mSysinfo.getSubscriberId()));
			parameters.add(new GetParameter("itemid", mblogid));
			parameters.add(new GetParameter("other", ""));
			parameters.add(new GetParameter("data", dataBase64));
			parameters.add(new GetParameter("sn", sn));
			parameters.add(new GetParameter("cid", cid));
			return get(BaseURL + blog + "/status_reply.aspx", parameters);
		}
	   
	   
	   public void delDirectMessagesSina(String blog,String token,String secret,String id) throws WeiboException{
		   List<GetParameter> parameters = new ArrayList<GetParameter>();
			parameters.add(new GetParameter("blog", blog));
			parameters.add(new GetParameter("u", token));
			parameters.add(new GetParameter("p", secret));
			parameters.add(new GetParameter("std", STD));
			parameters.add(new GetParameter("keys", WeiboConApplication.getKeys()));
			parameters.add(new GetParameter("imsi", mSysinfo.getSubscriberId()));
			parameters.add(new GetParameter("other", ""));
			parameters.add(new GetParameter("itemid", id));
			getResponse(BaseURL + blog + "/directmessage_delete.aspx", parameters);
	   }
	   
	   public List<DirectMessage> getDirectMessagesSina(String blog,String token,String secret,String page){
		   	List<DirectMessage> mList=null;
			List<GetParameter> parameters = new ArrayList<GetParameter>();
			parameters.add(new GetParameter("blog", blog));
			parameters.add(new GetParameter("u", token));
			parameters.add(new GetParameter("p", secret));
			parameters.add(new GetParameter("std", STD));
			parameters.add(new GetParameter("page", page));
			parameters.add(new GetParameter("keys", WeiboConApplication.getKeys()));
			parameters.add(new GetParameter("imsi", mSysinfo.getSubscriberId()));
			parameters.add(new GetParameter("other", ""));
			try{
				mList=DirectMessage.constructDirectMessages(getResponse(BaseURL + blog + "/directmessage.aspx", parameters),"gb2312");
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
			}
		return mList;
	   }

	   public JSONObject newDirectMessage(String blog,String token,String secret, String receiverId,String text)throws Exception{
		   String dataBase64 =null;
		   try {
				dataBase64 = new BASE64Encoder().encode(text.getBytes("gb2312"));
				
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
			}
		   List<GetParameter> parameters = new ArrayList<GetParameter>();
		   parameters.add(new GetParameter("blog", blog));
			parameters.add(new GetParameter("u", token));
			parameters.add(new GetParameter("p", secret));
			parameters.add(new GetParameter("std", STD));
			parameters.add(new GetParameter("keys", WeiboConApplication.getKeys()));
			parameters.add(new GetParameter("imsi", mSysinfo.getSubscriberId()));
			// itemid：接受者用户id
			parameters.add(new GetParameter("itemid", receiverId));
			parameters.add(new GetParameter("data", dataBase64));
			
			return get(BaseURL + blog + "/directmessage_new.aspx", parameters);
	   }
	public JSONObject updateStatusPublic(String blog,String token,String secret,String text) throws Exception
	{
		//	param:blog,u,p,std,keys,imsi,data
		String dataBase64 =null;
		try {
			dataBase64 = new BASE64Encoder().encode(text.getBytes("gb2312"));
			
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
		List<GetParameter> parameters = new ArrayList<GetParameter>();
		
		parameters.add(new GetParameter("blog", blog));
		parameters.add(new GetParameter("u", token));
		parameters.add(new GetParameter("p", secret));
		parameters.add(new GetParameter("std", STD));
		parameters.add(new GetParameter("keys", WeiboConApplication.getKeys()));
		parameters.add(new GetParameter("imsi", mSysinfo.getSubscriberId()));
		parameters.add(new GetParameter("data", dataBase64));
		
		return get(BaseURL + "post.aspx", parameters);
	}
	/**
	 * 公共转发平台
	 * @param blog
	 * @param bloglist
	 * @param token
	 * @param secret
	 * @param mblogid
	 * @param text
	 * @param origintxt
	 * @return
	 * @throws Exception
	 */
	public JSONObject forwordPublic(String blog,String bloglist,String token,String secret,String mblogid,String text,String origintxt) throws Exception
	{
		String dataBase64 =null;
		try {
			dataBase64 = new BASE64Encoder().encode(text.getBytes("gb2312"));
			
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
		
		String origintxtBase64 =null;
		try {
			origintxtBase64 = new BASE64Encoder().encode(origintxt.getBytes("gb2312"));
			
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
		List<GetParameter> parameters = new ArrayList<GetParameter>();
		
		parameters.add(new GetParameter("blog", blog));
		parameters.add(new GetParameter("bloglist", bloglist));
		parameters.add(new GetParameter("u", token));
		parameters.add(new GetParameter("p", secret));
		parameters.add(new GetParameter("std", STD));
		parameters.add(new GetParameter("keys", WeiboConApplication.getKeys()));
		parameters.add(new GetParameter("imsi", mSysinfo.getSubscriberId()));
		parameters.add(new GetParameter("id", mblogid));
		parameters.add(new GetParameter("data", dataBase64));
		parameters.add(new GetParameter("origintxt", origintxtBase64));
		return get(BaseURL + "repostall.aspx", parameters);
	}
	
	public JSONObject get(String url, List<GetParameter> parameters) throws Exception {
		HttpClient client = new HttpClient();
		String urlWithParameter = url;
		String parameterString = encodeParams(parameters);
		if (parameterString != null && !parameterString.equals("")) {
			urlWithParameter += "?" + parameterString;
		}
		Response res = client.get(urlWithParameter);
		return res.asJSONObject();
	}

	public JSONArray getJsonArray(String url, List<GetParameter> parameters) throws Exception {
		HttpClient client = new HttpClient();
		String urlWithParameter = url;
		String parameterString = encodeParams(parameters);
		if (parameterString != null && !parameterString.equals("")) {
			urlWithParameter += "?" + parameterString;
		}
		Response res = client.get(urlWithParameter);
		return res.asJSONArray();
	}
	
	public Response getResponse(String url, List<GetParameter> parameters) throws WeiboException {
		HttpClient client = new HttpClient();
		String urlWithParameter = url;
		String parameterString = encodeParams(parameters);
		if (parameterString != null && !parameterString.equals("")) {
			urlWithParameter += "?" + parameterString;
		}
		return client.get(urlWithParameter);
	}
	public JSONObject register(String phonenumber,String password,String blog,String gz) throws Exception {
		List<GetParameter> parameters = new ArrayList<GetParameter>();
		if(!blog.equals("wangyi")){
			parameters.add(new GetParameter("blog", blog));
		}
		parameters.add(new GetParameter("u", phonenumber));
		parameters.add(new GetParameter("p", password));
		parameters.add(new GetParameter("std", STD));
		parameters.add(new GetParameter("keys", WeiboConApplication.getKeys()));
		parameters.add(new GetParameter("imsi", mSysinfo.getSubscriberId()));
		parameters.add(new GetParameter("gz", "0"));
		return get(BaseURL + blog + "/importaccount.aspx", parameters);
	}

	
	public String getSmsNumber(String blog) throws Exception, JSONException {
		JSONObject obj;
		List<GetParameter> parameters = new ArrayList<GetParameter>();
		parameters.add(new GetParameter("blog", blog));
		parameters.add(new GetParameter("std", STD));
		parameters.add(new GetParameter("keys", WeiboConApplication.getKeys()));
		
		obj = get(BaseURL + "GetSMSNum.aspx", parameters);
		if ("true".equals(obj.get("ResultBoolean").toString())) {
			return obj.get("ResultObj").toString();
		}
		return "";
	}
	
	public JSONObject regWangyi(String phoneNumber) throws Exception{
		List<GetParameter> parameters = new ArrayList<GetParameter>();
		parameters.add(new GetParameter("mobile", phoneNumber));
		parameters.add(new GetParameter("std", STD));
		parameters.add(new GetParameter("keys", WeiboConApplication.getKeys()));
		parameters.add(new GetParameter("imsi", mSysinfo.getSubscriberId()));
		return get(BaseURL+"wangyi/sendregrequest.aspx", parameters);
	}

	public boolean isSuccess(JSONObject obj, int type) throws JSONException {
		boolean result = false;
		switch (type) {
	
		case REG_PHONE:
			if ("true".equals(obj.get("ResultBoolean").toString())) {
				saveMaxiPreferences("keys", obj.get("ResultObj").toString());
				result = true;
			} else {
				String code = obj.get("ResultCode").toString();
				String nmsg = obj.get("ResultMsg").toString();
			}
			break;
		default:
			if ("true".equals(obj.get("ResultBoolean").toString())) {
				result = true;
			}
			break;
		}
		return result;
	}
	
	public String parseMsg(JSONObject obj) throws JSONException{
		return obj.getString("ResultMsg");
	}

	public static String encodeParams(List<GetParameter> params) {
		StringBuilder result = new StringBuilder();
		for (GetParameter param : params) {
			if (result.length() != 0) {
				result.append("&");
			}
			result.append(encode(param.getName())).append("=").append(encode(param.getValue()));
		}
		return result.toString();
	}

	public static String encode(String s) {
		try {
			return s == null ? "" : URLEncoder.encode(s, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E",
					"~").replace("#", "%23");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	public static String decode(String s) {
		try {
			return s == null ? "" : URLDecoder.decode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}
	
	public String getDownloadRes(boolean release){
		return release?
				("http://a.mblogctl.example/download/imsi="+mSysinfo.getSubscriberId()+"&ukey="+WeiboConApplication.getKeys()+"&mfg="+MFG):
					("http://a.mblogctl.example/downloadbeta/imsi="+mSysinfo.getSubscriberId()+"&ukey="+WeiboConApplication.getKeys()+"&mfg="+MFG);
	}
	
	public String getPhoneNumber(){
		return mSysinfo.getPhoneNumber();
	}
}
