/*
 * Shows the user's server messages in a pull-to-refresh list, marks them read, and opens the
 * waybill that a tapped message points to. onCreate reads the server address and token from
 * preferences and the role from the launching intent, wires the views, then calls loadMessages,
 * which posts to the message endpoint and rebuilds the list and the unread count. A row tap or the
 * all-read button passes the chosen ids to markMessagesRead, whose success path calls loadMessages
 * again, so the list refreshes after every read. A tap also fetches the waybill through ApiClient
 * and starts a detail screen chosen by message type and role. Both network methods share the
 * request, requestQueue and loadingDialog fields.
 */
package com.allelor.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.allelor.Model.UserMessage;
import com.allelor.Model.Waybill;
import com.allelor.R;
import com.allelor.adapter.MessageAdapter;
import com.allelor.application.MyApplication;
import com.allelor.network.ApiClient;
import com.allelor.util.ApiUrls;
import com.allelor.util.LogUtils;
import com.allelor.util.PrefsUtil;
import com.allelor.util.ToastDialog;
import com.allelor.widget.LoadingDialog;
import com.allelor.ui.owner.OwnerProgressOrderActivity;
import com.allelor.ui.owner.OwnerUndefinedOrderActivity;
import com.allelor.ui.owner.ReserveDetailsActivity;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessageActivity extends Activity {
	/**
	 * Value of the Authorization header on both requests, read once in onCreate from the "user"
	 * preferences.
	 */
	private String token;
	/**
	 * Base address that each ApiUrls path is appended to.
	 */
	private String serverUrl;
	private TextView allReadButton, countText; 
	private Context context;
	private ImageView backButton;
	private ListView messageList;
	/**
	 * Rows currently listed. Null until the first non-empty load, replaced by a new list on each
	 * non-empty load, and cleared on an empty one. The all-read button marks exactly these ids.
	 */
	private List<UserMessage> messages;
	private MessageAdapter adapter;
	private RequestQueue requestQueue;
	/**
	 * Holds the most recently built request; markMessagesRead and loadMessages each overwrite it
	 * before queueing, so it only ever refers to the newest one.
	 */
	private StringRequest request;
	/**
	 * Ids sent by the latest markMessagesRead call. It is rebuilt as a new list on every tap or
	 * all-read press, so earlier selections never carry over.
	 */
	private List<Integer> selectedIds;
	private RelativeLayout titleBg;
	/**
	 * Role taken from the launching intent and compared with "Owner" and "Driver" to pick colors
	 * and decide which message types open a screen. Any other value takes the branches meant for
	 * neither of those roles.
	 */
	private String userType;
	/**
	 * Each loadMessages call creates a new dialog and stores it here. The failure paths of
	 * markMessagesRead dismiss whichever dialog is stored at that time, so loadMessages must have
	 * run first, which onCreate ensures.
	 */
	private LoadingDialog loadingDialog;
	private SwipeRefreshLayout swipeLayout;
	/**
	 * Pulling down reloads the whole list; the callbacks of loadMessages stop the spinner.
	 */
	private SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener(){
		public void onRefresh() {
			 loadMessages();  
		}
	};
	
	/**
	 * On a tap the message is always marked read first, whatever its type. It therefore leaves the
	 * unread count even when no screen opens, for example for Paid, for a type with no case, or
	 * for a role the case excludes.
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener(){

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			selectedIds = new ArrayList<Integer>();
			final UserMessage item = (UserMessage) messageList.getItemAtPosition(position);
			final ApiClient apiClient = new ApiClient();
			final String type = item.getMessage_type();
			// The id is the waybill key handed to ApiClient; appending an empty string turns it
			// into text for the request.
			final String messageableId = item.getMessageable_id()+"";
			selectedIds.add(item.getId());
			// markMessagesRead only queues its POST, so the waybill lookup below starts before
			// that reply and the list reload it triggers.
			markMessagesRead(selectedIds);
			// open the waybill the message refers to, depending on message type and user role
			switch (type) {
            // Owner only. The reply must hold code, msg and a waybill JSON string that Gson maps
            // to Waybill; code 200 opens OwnerUndefinedOrderActivity.
            case "NewReserve":
            	if(userType.equals("Owner")){
            		apiClient.sendRequest(MessageActivity.this, messageableId);
					apiClient.setCallback(new ApiClient.ResponseCallback(){
						@Override
						public void onResult(String result) {
							try {
								Gson gson = new Gson();
								JSONObject jsonResult = new JSONObject(result);
								// A reply that is not JSON or lacks code or msg throws into the
								// catch. In this case the catch shows a network failure dialog.
								int code = jsonResult.getInt("code");
			        			String msg = jsonResult.getString("msg");
			        			if(code==200){
									Waybill waybill = gson.fromJson(jsonResult.getString("waybill"), Waybill.class);
									Intent intent= new Intent(MessageActivity.this,OwnerUndefinedOrderActivity.class);
					        		// Owner screens receive the waybill under "waybill", while the
					        		// driver-side screens below use "plans_details"; every screen
					        		// also gets type "userMessage".
					        		intent.putExtra("waybill", waybill);
					        		intent.putExtra("type", "userMessage");
									startActivity(intent);
								}else{
									ToastDialog.showDialog(MessageActivity.this,"提示", msg);
								}
							} catch (Exception e) {
								ToastDialog.showDialog(MessageActivity.this,"提示", "网络异常访问失败！");
							}
						}
				 });
            }
               break;
            // Owner only. Code 200 opens OwnerProgressOrderActivity with the same extras as
            // NewReserve.
            case "Transport":
            	if(userType.equals("Owner")){
            		apiClient.sendRequest(MessageActivity.this, messageableId);
					apiClient.setCallback(new ApiClient.ResponseCallback(){
						@Override
						public void onResult(String result) {
							try {
								Gson gson = new Gson();
								JSONObject jsonResult = new JSONObject(result);
								int code = jsonResult.getInt("code");
			        			String msg = jsonResult.getString("msg");
			        			if(code==200){
									Waybill waybill = gson.fromJson(jsonResult.getString("waybill"), Waybill.class);
									Intent intent= new Intent(MessageActivity.this,OwnerProgressOrderActivity.class);
					        		intent.putExtra("waybill", waybill);
					        		intent.putExtra("type", "userMessage");
									startActivity(intent);
								}else{
									ToastDialog.showDialog(MessageActivity.this,"提示", msg);
								}
							} catch (Exception e) {}
						}
				 });
            }
               break;
            // Paid only marks the message read; no waybill is fetched.
            case "Paid":
               break;  
            // Confirm has no role check, so a user of any role who taps it is sent to
            // OwnerProgressOrderActivity.
            case "Confirm":
            		apiClient.sendRequest(MessageActivity.this, messageableId);
 					apiClient.setCallback(new ApiClient.ResponseCallback(){
 						@Override
 						public void onResult(String result) {
 							try {
 								Gson gson = new Gson();
								JSONObject jsonResult = new JSONObject(result);
								int code = jsonResult.getInt("code");
			        			String msg = jsonResult.getString("msg");
			        			if(code==200){
		        					Waybill waybill = gson.fromJson(jsonResult.getString("waybill"), Waybill.class);
									Intent intent= new Intent(MessageActivity.this,OwnerProgressOrderActivity.class);
					        		intent.putExtra("waybill", waybill);
					        		intent.putExtra("type", "userMessage");
									startActivity(intent);
								}else{
									ToastDialog.showDialog(MessageActivity.this,"提示", msg);
								}
							} catch (Exception e) {}
 						}
 				});
            	
               break;
            // Owner only. Code 200 opens ReserveDetailsActivity.
            case "ConfirmOwner":
            	if(userType.equals("Owner")){
            		apiClient.sendRequest(MessageActivity.this, messageableId);
 					apiClient.setCallback(new ApiClient.ResponseCallback(){
 						@Override
 						public void onResult(String result) {
 							try {
 								Gson gson = new Gson();
								JSONObject jsonResult = new JSONObject(result);
								int code = jsonResult.getInt("code");
			        			String msg = jsonResult.getString("msg");
			        			if(code==200){
									Waybill waybill = gson.fromJson(jsonResult.getString("waybill"), Waybill.class);
									Intent intent= new Intent(MessageActivity.this,ReserveDetailsActivity.class);
					        		intent.putExtra("waybill", waybill);
					        		intent.putExtra("type", "userMessage");
									startActivity(intent);
								}else{
									ToastDialog.showDialog(MessageActivity.this,"提示", msg);
								}
							} catch (Exception e) {}
 						}
 				});
            	}
               break;
            // Driver only. Code 200 opens DingdanDetailsActivity. Any other code shows a fixed
            // text instead of the server's msg.
            case "CancelWaybill":
            	if(userType.equals("Driver")){
            		apiClient.sendRequest(MessageActivity.this, messageableId);
  					apiClient.setCallback(new ApiClient.ResponseCallback(){
  						@Override
  						public void onResult(String result) {
  							try {
  								Gson gson = new Gson();
								JSONObject jsonResult = new JSONObject(result);
								int code = jsonResult.getInt("code");
			        			String msg = jsonResult.getString("msg");
			        			if(code==200){
									Waybill waybill = gson.fromJson(jsonResult.getString("waybill"), Waybill.class);
									Intent intent= new Intent(MessageActivity.this,DingdanDetailsActivity.class);
					        		intent.putExtra("plans_details", waybill);
					        		intent.putExtra("type", "userMessage");
					        		// The status is read from the parsed Waybill, so the screen
					        		// gets it as a separate extra as well as inside plans_details.
					        		intent.putExtra("status", waybill.getStatus());
									startActivity(intent);
								}else{
									ToastDialog.showDialog(MessageActivity.this,"提示", "运单已被抢");
								}
							} catch (Exception e) {}
  						}
  				 });
            	}
               break;
            // Runs for every role except Owner, including Driver and any other value. Code 200
            // opens HuoyuanDetailsActivity without a status extra.
            case "NewWaybill":
            	if(!userType.equals("Owner")){
            		apiClient.sendRequest(MessageActivity.this, messageableId);
					apiClient.setCallback(new ApiClient.ResponseCallback(){
						@Override
						public void onResult(String result) {
							try {
								Gson gson = new Gson();
								JSONObject jsonResult = new JSONObject(result);
								int code = jsonResult.getInt("code");
			        			String msg = jsonResult.getString("msg");
			        			if(code==200){
									Waybill waybill = gson.fromJson(jsonResult.getString("waybill"), Waybill.class);
									Intent intent= new Intent(MessageActivity.this,HuoyuanDetailsActivity.class);
					        		intent.putExtra("plans_details", waybill);
					        		intent.putExtra("type", "userMessage");
									startActivity(intent);
								}else{
									ToastDialog.showDialog(MessageActivity.this,"提示", "运单已被抢");
								}
							} catch (Exception e) {}
						}
            	 });
            }
               break; 
            // Same role rule and target screen as NewWaybill.
            case "ConfirmDriver":
            	if(!userType.equals("Owner")){
            		apiClient.sendRequest(MessageActivity.this, messageableId);
					apiClient.setCallback(new ApiClient.ResponseCallback(){
						@Override
						public void onResult(String result) {
							try {
								Gson gson = new Gson();
								JSONObject jsonResult = new JSONObject(result);
								int code = jsonResult.getInt("code");
			        			String msg = jsonResult.getString("msg");
			        			if(code==200){
									Waybill waybill = gson.fromJson(jsonResult.getString("waybill"), Waybill.class);
									Intent intent= new Intent(MessageActivity.this,HuoyuanDetailsActivity.class);
					        		intent.putExtra("plans_details", waybill);
					        		intent.putExtra("type", "userMessage");
									startActivity(intent);
								}else{
									ToastDialog.showDialog(MessageActivity.this,"提示", "运单已被抢");
								}
							} catch (Exception e) {}
						}
            	 });
            }
               break; 
            // Selected has no role check. It opens DingdanDetailsActivity with the status extra,
            // as CancelWaybill does.
            case "Selected":
            		apiClient.sendRequest(MessageActivity.this, messageableId);
					apiClient.setCallback(new ApiClient.ResponseCallback(){
						@Override
						public void onResult(String result) {
							try {
								Gson gson = new Gson();
								JSONObject jsonResult = new JSONObject(result);
								int code = jsonResult.getInt("code");
			        			String msg = jsonResult.getString("msg");
			        			if(code==200){
									Waybill waybill = gson.fromJson(jsonResult.getString("waybill"), Waybill.class);
									Intent intent= new Intent(MessageActivity.this,DingdanDetailsActivity.class);
					        		intent.putExtra("plans_details", waybill);
					        		intent.putExtra("type", "userMessage");
					        		intent.putExtra("status", waybill.getStatus());
									startActivity(intent);
								}else{
									ToastDialog.showDialog(MessageActivity.this,"提示", "运单已被抢");
								}
							} catch (Exception e) {}
						}
            	 });
               break; 
            // Received has no role check either and opens the same screen, with the same extras,
            // as Selected.
            case "Received":
            		apiClient.sendRequest(MessageActivity.this, messageableId);
					apiClient.setCallback(new ApiClient.ResponseCallback(){
						@Override
						public void onResult(String result) {
							try {
								Gson gson = new Gson();
								JSONObject jsonResult = new JSONObject(result);
								int code = jsonResult.getInt("code");
			        			String msg = jsonResult.getString("msg");
			        			if(code==200){
									Waybill waybill = gson.fromJson(jsonResult.getString("waybill"), Waybill.class);
									Intent intent= new Intent(MessageActivity.this,DingdanDetailsActivity.class);
					        		intent.putExtra("plans_details", waybill);
					        		intent.putExtra("type", "userMessage");
					        		intent.putExtra("status", waybill.getStatus());
									startActivity(intent);
								}else{
									ToastDialog.showDialog(MessageActivity.this,"提示", "运单已被抢");
								}
							} catch (Exception e) {
							}
						}
            	 });
               break; 
            // Owner only. Goes to the same OwnerUndefinedOrderActivity as NewReserve.
            case "NoAnswer":
            	if(userType.equals("Owner")){
            		apiClient.sendRequest(MessageActivity.this, messageableId);
					apiClient.setCallback(new ApiClient.ResponseCallback(){
						@Override
						public void onResult(String result) {
							try {
								Gson gson = new Gson();
								JSONObject jsonResult = new JSONObject(result);
								int code = jsonResult.getInt("code");
			        			String msg = jsonResult.getString("msg");
			        			if(code==200){
									Waybill waybill = gson.fromJson(jsonResult.getString("waybill"), Waybill.class);
									Intent intent= new Intent(MessageActivity.this,OwnerUndefinedOrderActivity.class);
					        		intent.putExtra("waybill", waybill);
					        		intent.putExtra("type", "userMessage");
									startActivity(intent);
								}else{
									ToastDialog.showDialog(MessageActivity.this,"提示", msg);
								}
							} catch (Exception e) {}
						}
				   });
            	}
               break; 
            }
		}
   };
    
	/**
	 * Looks up the views and attaches the listeners. It reads userType, so onCreate must set
	 * userType before calling this.
	 */
	private void initViews(){
		countText=(TextView)findViewById(R.id.count);
        allReadButton=(TextView)findViewById(R.id.all_read);
        
        swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipeLayout);  
        swipeLayout.setColorSchemeResources(R.color.red2);  
        swipeLayout.setOnRefreshListener(refreshListener);  
        swipeLayout.setSize(SwipeRefreshLayout.DEFAULT);
		
		messageList=(ListView)findViewById(R.id.message_list);
        titleBg=(RelativeLayout)findViewById(R.id.message_title_bg);
        backButton=(ImageView)findViewById(R.id.back);
        // Driver gets the red title and the message_selected_bg2 text colors; Owner and any other
        // role get blue and message_selected_bg.
        if(userType.equals("Driver")){
        	titleBg.setBackgroundResource(R.color.red);
        	allReadButton.setTextColor(getResources().getColorStateList(R.color.message_selected_bg2));
        }else{
        	titleBg.setBackgroundResource(R.color.blue);
        	allReadButton.setTextColor(getResources().getColorStateList(R.color.message_selected_bg));
        }
       
        messageList.setOnItemClickListener(itemClickListener);
        allReadButton.setOnClickListener(new View.OnClickListener(){
        	
			@Override
			public void onClick(View v) {
				// Does nothing before the first non-empty load, while messages is still null.
				// After an empty load the list is cleared but not null, so a press sends an empty
				// id list.
				if(messages!=null){
					selectedIds = new ArrayList<Integer>();
					for(int i=0;i<messages.size();i++){
						UserMessage message = messages.get(i);
						selectedIds.add(message.getId());
					}
					markMessagesRead(selectedIds);
				}
			}
        	
        });
        backButton.setOnClickListener(new View.OnClickListener(){
        	
			@Override
			public void onClick(View v) {
				// Hands result code 1 and an intent aimed at MainActivity to the caller that
				// started this screen for a result, then closes.
				Intent intent = new Intent(MessageActivity.this, MainActivity.class);
    			MessageActivity.this.setResult(1, intent);
    			MessageActivity.this.finish();
			}
        	
        });
	}

	
	/**
	 * Posts the ids to the read endpoint. On code 200 it reloads through loadMessages, which also
	 * refreshes the unread count; any other code shows the server's msg. It opens no dialog of its
	 * own, but its failure paths dismiss the one left by the last loadMessages.
	 */
	private void markMessagesRead(final List<Integer> ids){
		try {
 			String url = serverUrl+ApiUrls.readMessage;
 			requestQueue = MyApplication.getInstance().getRequestQueue();
 			request = new StringRequest(Request.Method.POST, url,  
 				    new Response.Listener<String>() { 
 				        @Override
 				        public void onResponse(String response) { 
 				        	try {
 				        		Gson gson = new Gson();
 	 				        	JSONObject jsonResult = new JSONObject(response);
 	 				 			int code = jsonResult.getInt("code");
 	 				 			String msg = jsonResult.getString("msg");
 	 				 			if(code==200){
 	 				 				// The returned array is not used. getJSONArray still throws
 	 				 				// when the key is missing, which sends the reply to the catch
 	 				 				// instead of reloading.
 	 				 				jsonResult.getJSONArray("message");
 	 				 				loadMessages();
 				 			}else{
 				 				ToastDialog.showDialog(MessageActivity.this,"提示", msg);
 								MessageActivity.this.loadingDialog.dismiss();
 				 			}
 				        }catch (Exception e) {
 				 			ToastDialog.showDialog(context,"提示", "网络异常访问失败！");
 							MessageActivity.this.loadingDialog.dismiss();
 			 			}
 				    	}
 				    } ,
 				    new Response.ErrorListener() { 
 				        @Override 
 				        public void onErrorResponse(VolleyError error) {
 				            // Dismisses the dialog stored by the last loadMessages call.
 				            loadingDialog.dismiss();
 				            // networkResponse is null when Volley received no HTTP reply, so the
 				            // status code is logged only when one exists.
 				            NetworkResponse response = error.networkResponse;
 				            if(response != null){
 				            	LogUtils.logError("Volley","Error. HTTP Status Code:"+response.statusCode);
 							}
 				                    
 				            // NoConnectionError is a subclass of NetworkError in Volley, so it has
 				            // to be tested before the NetworkError branch or it would get the
 				            // generic failure text. AuthFailureError asks the user to sign in
 				            // again.
 				            if (error instanceof TimeoutError) {
 				            	LogUtils.logError("Volley","TimeoutError");
 				            	ToastDialog.showDialog(context,"提示", "网络超时，请检查网络设置");
 				            } else if(error instanceof NoConnectionError){
 				            	LogUtils.logError("Volley","NoConnectionError");
 				            	ToastDialog.showDialog(context,"提示", "网络未连接，请检查网络设置");
 				            } else if (error instanceof AuthFailureError) {
 				            	LogUtils.logError("Volley","AuthFailureError");
 				            	ToastDialog.showDialog(context,"提示", "身份验证失败，请重新登录");
 				            } else if (error instanceof ServerError) {
 				            	LogUtils.logError("Volley","ServerError");
 				            	ToastDialog.showDialog(context,"提示", "网络异常访问失败");
 				            } else if (error instanceof NetworkError) {
 				            	LogUtils.logError("Volley","NetworkError");
 				            	ToastDialog.showDialog(context,"提示", "网络异常访问失败");
 				            } else if (error instanceof ParseError) {
 				            	LogUtils.logError("Volley","ParseError");
 				            	ToastDialog.showDialog(context,"提示", "网络异常访问失败");
 				            }
 				        } 
 				    }) { 
 				// Sends the ids as one form field holding the list's toString. For example, ids 3,
 				// 7 and 12 become the text "[3, 7, 12]", and an empty list gives "[]".
 				protected HashMap<String, String> buildParams(){
 					HashMap<String, String> map = new HashMap<String, String>();
 					map.put("ids", ids.toString());
 					return map;
		    	}
 				@Override
 				public Map<String, String> getHeaders(){
 				  Map<String, String> headers = new HashMap<String, String>();
 				  // Same token header as in loadMessages.
 				  headers.put("Authorization", token);
 				  return headers;
 				}
	 		     @Override 
	 		     protected Map getParams() { 
	 		         return buildParams();
	 		     } 
 				}; 
 			
		} catch (Exception e) {} 
		int socketTimeout = 10000;//10秒
 		// Allows one retry with multiplier 1.0. Volley adds timeout × multiplier on each retry, so
 		// the first try waits 10 s and the retry 20 s, two attempts in all.
 		RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 1, 1.0f);
 		request.setRetryPolicy(policy);
 		requestQueue.add(request);
	}
	/**
	 * Fetches the message list and the unread count. Each call shows a new loading dialog, and
	 * every response and error path dismisses it and stops the swipe spinner.
	 */
	private void loadMessages(){
		try {
			loadingDialog = new LoadingDialog(this,R.style.customDialog);
			loadingDialog.show();
 			String url = serverUrl+ApiUrls.pushMessage;
 			requestQueue = MyApplication.getInstance().getRequestQueue();
 			request = new StringRequest(Request.Method.POST, url,  
 				    new Response.Listener<String>() { 
 				        @Override
 				        public void onResponse(String response) { 
 				        	try {
 				        		Gson gson = new Gson();
 	 				        	JSONObject jsonResult = new JSONObject(response);
 	 				 			int code = jsonResult.getInt("code");
 	 				 			// code, count and msg are all read before code is checked. A reply
 	 				 			// missing any of them, even an error reply, therefore lands in the
 	 				 			// catch.
 	 				 			int count = jsonResult.getInt("count");
 	 				 			String msg = jsonResult.getString("msg");
 	 				 			if(code==200){
 	 				 				// count is the server's figure and is not the array length, so
 	 				 				// it need not match the rows shown.
 	 				 				countText.setText("未读消息共计"+count+"条");
 	 				 				JSONArray jsonArray = new JSONArray(jsonResult.getJSONArray("message").toString());
 	 				 				if(jsonArray.length()==0){
 	 				 					 // Old rows can exist only once an adapter has been built,
 	 				 					 // so the clear is guarded by that check. The server's msg
 	 				 					 // is shown whether or not anything was cleared.
 	 				 					 if(adapter!=null){
 	 				                 	messages.clear();
 	 				                 	adapter.notifyDataSetChanged(); 
 	 				                 }
 	 				 					ToastDialog.showDialog(MessageActivity.this,"提示", msg);
 	 				 		            // The swipe spinner is stopped on these two success
 	 				 		            // paths and on every failure path.
 	 				 		            swipeLayout.setRefreshing(false);
 	 				 				}else{
 	 				 					// The TypeToken keeps the List<UserMessage> element type,
 	 				 					// which Gson needs to build UserMessage objects. Each
 	 				 					// non-empty load sets a fresh adapter on the list.
 	 				 					Type listType = new TypeToken<List<UserMessage>>(){}.getType();
 	 									messages = gson.fromJson(jsonArray.toString(), listType);
 	 									adapter = new MessageAdapter(context, messages);
 	 				 					messageList.setAdapter(adapter);
 	 				 		            swipeLayout.setRefreshing(false);
 	 				 				}
 	 				 		loadingDialog.dismiss();	
 	 				 			}else{
 	 				 				ToastDialog.showDialog(MessageActivity.this,"提示", msg);
 	 								MessageActivity.this.loadingDialog.dismiss();
 	 								swipeLayout.setRefreshing(false);
 	 				 			}
 				        	}catch (Exception e) {
 				 			ToastDialog.showDialog(context,"提示", "网络异常访问失败！");
 							MessageActivity.this.loadingDialog.dismiss();
 							swipeLayout.setRefreshing(false);
 			 			}
 				    	}
 				    } ,
 				    new Response.ErrorListener() { 
 				        @Override 
 				        public void onErrorResponse(VolleyError error) {
 				            // Error paths also stop the spinner, so a failed pull-down does not
 				            // leave it spinning.
 				            loadingDialog.dismiss();
 				            swipeLayout.setRefreshing(false);
 				            NetworkResponse response = error.networkResponse;
 				            if(response != null){
 				            	LogUtils.logError("Volley","Error. HTTP Status Code:"+response.statusCode);
 							}
 				                    
 				            if (error instanceof TimeoutError) {
 				            	LogUtils.logError("Volley","TimeoutError");
 				            	ToastDialog.showDialog(context,"提示", "网络超时，请检查网络设置");
 				            } else if(error instanceof NoConnectionError){
 				            	LogUtils.logError("Volley","NoConnectionError");
 				            	ToastDialog.showDialog(context,"提示", "网络未连接，请检查网络设置");
 				            } else if (error instanceof AuthFailureError) {
 				            	LogUtils.logError("Volley","AuthFailureError");
 				            	ToastDialog.showDialog(context,"提示", "身份验证失败，请重新登录");
 				            } else if (error instanceof ServerError) {
 				            	LogUtils.logError("Volley","ServerError");
 				            	ToastDialog.showDialog(context,"提示", "网络异常访问失败");
 				            } else if (error instanceof NetworkError) {
 				            	LogUtils.logError("Volley","NetworkError");
 				            	ToastDialog.showDialog(context,"提示", "网络异常访问失败");
 				            } else if (error instanceof ParseError) {
 				            	LogUtils.logError("Volley","ParseError");
 				            	ToastDialog.showDialog(context,"提示", "网络异常访问失败");
 				            }
 				        } 
 				    }) { 
 				    @Override        
 				    public Map<String, String> getHeaders() {            
 					 Map<String, String> headers = new HashMap<String, String>(); 
 					 headers.put("Authorization", token);            
 					 return headers;        
 				} 
 			};   
		} catch (Exception e) {} 
		int socketTimeout = 10000;//10秒
 		// Same policy as markMessagesRead: a 10 s first attempt and one retry at 20 s.
 		RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 1, 1.0f);
 		request.setRetryPolicy(policy);
 		requestQueue.add(request);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message);
		serverUrl = PrefsUtil.getString(this, "ServerAddress", "server_url");
        token = PrefsUtil.getString(this, "user", "token");
		// getExtras() is used directly, so the starting intent must carry extras that include
		// user_type.
		userType = this.getIntent().getExtras().getString("user_type");
		context = MessageActivity.this;
        initViews();
		loadMessages();
	}

}
