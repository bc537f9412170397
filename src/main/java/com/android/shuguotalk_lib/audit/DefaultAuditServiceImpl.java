/*
 * Keeps a process-wide cache of audit messages keyed by id, filled from the database by start and
 * changed by new, delete and mark-read calls, each followed by a data-change notice to observers.
 * Accepting or rejecting a friend application posts to the server, and the response handler writes
 * the outcome into the cached message and the database before sending observers a numbered state
 * event. start must run before any call that uses the database.
 */
package com.android.shuguotalk_lib.audit;

import android.content.Context;
import android.text.TextUtils;

import com.android.logger.MLog;
import com.android.shuguotalk_lib.datebase.DefaultDBServiceImpl;
import com.android.shuguotalk_lib.datebase.IDBService;
import com.android.shuguotalk_lib.net.AsyncHttpClient;
import com.android.shuguotalk_lib.net.AsyncHttpResponseHandler;
import com.android.shuguotalk_lib.net.HttpURLs;
import com.android.shuguotalk_lib.net.RequestParams;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DefaultAuditServiceImpl implements IAuditService {
	
	/**
	 * Lazily built singleton, checked before and inside the lock.
	 */
	private static DefaultAuditServiceImpl instance;
	
	private static final byte[] lock = new byte[]{};
	
	private IDBService dbService;
	
	private List<IAuditObserver> observers = new ArrayList<IAuditObserver>();
	
	/**
	 * In-memory copy of the stored messages keyed by auditMessageId; queries read only this map,
	 * and accept or reject silently ignore ids that are not in it.
	 */
	private Map<String, AuditMessage> messages = new HashMap<String, AuditMessage>();
	
	private DefaultAuditServiceImpl(){}
	
	/**
	 * Returns null instead of throwing on a body that is not a JSON object.
	 */
	private JSONObject parseJson(String content){
		JSONObject json = null;
		try {
			json = new JSONObject(content);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}
	
	/**
	 * Replaces the cache with the database's current map; a null result leaves the cache empty.
	 */
	private void reloadMessages(){
		messages.clear();
		Map<String, AuditMessage> created = dbService.getAuditMessages();
		if(created != null)
			messages.putAll(created);
	}
	
	// eventType: 0 success, 1 request failed, 2 rejected by server, 3 response error
	private synchronized void notifyStateChange(int eventType , AuditMessage message , String tip){
		if(observers != null && observers.size() > 0){
			for(IAuditObserver observer : observers)
				observer.onAuditMesaageStateChange(eventType, message , tip);
		}
	}
	
	private synchronized void notifyDataChange(){
		if(observers != null && observers.size() > 0){
			for(IAuditObserver observer : observers){
				MLog.i("DefaultAuditServiceImpl","onAuditMesaageDataChange "+observer);
				observer.onAuditMesaageDataChange();
			}
		}
	}

	@Override
	public void start(Context context) {
		this.dbService = DefaultDBServiceImpl.getInstance(context);
		reloadMessages();
	}

	@Override
	public void stop() {
		
	}
	
	public static DefaultAuditServiceImpl getInstance(){
		if(instance == null)
			synchronized (lock) {
				if(instance == null)
					instance = new DefaultAuditServiceImpl();
			}
		return instance;
	}

	@Override
	public synchronized void unregisterObserver(IAuditObserver observer) {
		if(observers.contains(observer))
			observers.remove(observer);
	}

	@Override
	public synchronized void registerObserver(IAuditObserver observer) {
		if(!observers.contains(observer))
			observers.add(observer);
	}

	@Override
	public void acceptApply(String userId, String auditMessageId, Map<String, String> extra) {
		AuditMessage message = messages.get(auditMessageId);
		if(message != null){
			AsyncHttpClient httpClient = new AsyncHttpClient();
			
			RequestParams params = new RequestParams(extra);
			params.put("user_id", userId);
			params.put("uid", String.valueOf(message.getUserId()));
			
			
			// Only friend applications send a request; for any other type the call does nothing.
			if(AuditMessage.TYPE_FRIEND_APPLY.equals(message.getType())){
				httpClient.post(HttpURLs.getAPIAddress("&mod=MobileUser&act=addFriendAccept"), params, new AuditApplyHandler("accept_friend_apply", message));
			}
		}
	}

	@Override
	public void deleteAuditMessages(List<String> auditMessageIds) {
		// Rows are removed from the database before the cache, then observers get one data-change
		// call for the whole batch; ids not cached are skipped by remove.
		dbService.deleteAuditMessages(auditMessageIds);
		for(String id : auditMessageIds){
			messages.remove(id);
		}
		notifyDataChange();
	}

	@Override
	public Collection<AuditMessage> getAllAuditMessage() {
		// Returns the map's live values view in no particular order, so later cache changes show
		// through it.
		return messages.values();
	}

	@Override
	public int getUnreadMessageCount() {
		int count = 0;
		for(AuditMessage message : messages.values()){
			if(message.getReadState() == AuditMessage.READ_STATE_UNREAD)
				count++;
		}
		return count;
	}

	@Override
	public void newAuditMessage(AuditMessage message) {
		dbService.insertAuditMessage(message);
		
		// Drops a cached message with the same type, sender and group, TextUtils.equals counting
		// two nulls as equal; if several match only the last seen goes. Example: cached a is a
		// friend_apply from user 7 with no group, so a new b from user 7 replaces a.
		String oldId = null;
		for(AuditMessage m : messages.values()){
			if(m.getType().equals(message.getType()) && 
					TextUtils.equals(m.getUserId(), message.getUserId()) && 
					TextUtils.equals(m.getGroupId(), message.getGroupId()))
				oldId = m.getAuditMessageId(); 
		}
		if(!TextUtils.isEmpty(oldId))
			messages.remove(oldId);
			
		messages.put(message.getAuditMessageId(), message);
		
		notifyDataChange();
	}

	@Override
	public void rejectApply(String userId, String auditMessageId,
			Map<String, String> extra) {
		AuditMessage message = messages.get(auditMessageId);
		if(message != null){
			AsyncHttpClient httpClient = new AsyncHttpClient();
			
			RequestParams params = new RequestParams(extra);
			params.put("user_id", userId);
			params.put("uid", String.valueOf(message.getUserId()));
			
			
			if(AuditMessage.TYPE_FRIEND_APPLY.equals(message.getType())){
				httpClient.post(HttpURLs.getAPIAddress("&mod=MobileUser&act=addFriendReject"), params, new AuditApplyHandler("reject_friend_apply" , message));
			}
		}
	}
	
	@Override
	public void updateReadState() {
		// Marks every cached message read in memory, then calls the database's clearAuditMessages
		// and sends one data-change event.
		for(AuditMessage message : messages.values()){
			message.setReadState(AuditMessage.READ_STATE_READ);
		}
		dbService.clearAuditMessages();
		notifyDataChange();
	}
	
	class AuditApplyHandler extends AsyncHttpResponseHandler{
		
		final String action;
		final AuditMessage auditMessage;
		
		public AuditApplyHandler(String action , AuditMessage auditMessage){
			this.action = action;
			this.auditMessage = auditMessage;
		}
		
		@Override
		public void onFailure(Throwable error) {
			super.onFailure(error);
			MLog.i("DefaultAuditServiceImpl", "onFailure " + action);
			error.printStackTrace();
			// Transport failures report event 1 with no message or tip for both actions.
			if("accept_friend_apply".equals(action)){
				notifyStateChange(1 , null , null);
			} else if("reject_friend_apply".equals(action)){
				notifyStateChange(1 , null , null);
			}
		}

		@Override
		public void onSuccess(int statusCode, String content) {
			MLog.i("DefaultAuditServiceImpl", action + " onSuccess:" + statusCode + "," + content);
			super.onSuccess(content);
			JSONObject json = parseJson(content);
			if("accept_friend_apply".equals(action)){
				try {
					// Status 1 marks the message accepted and read, persists the new state by id,
					// and reports event 0 with the message; any other status reports event 2 with
					// the server's msg as tip. A missing field or an unparsable body, where
					// parseJson returned null, ends in the catch with event 3.
					if(1 == json.getInt("status")){
						auditMessage.setState(AuditMessage.STATE_ACCEPT);
						auditMessage.setReadState(AuditMessage.READ_STATE_READ);
						dbService.updateAuditStatus(auditMessage.getAuditMessageId(), auditMessage.getState());
						notifyStateChange(0 , auditMessage , null);
					} else{
						notifyStateChange(2 , null , json.getString("msg"));
					}
				} catch (Exception e) {
					e.printStackTrace();
					notifyStateChange(3 , null , null);
				}
				
			}else if("reject_friend_apply".equals(action)){
				try {
					// Same flow as accept, with STATE_REJECT stored instead.
					if(1 == json.getInt("status")){
						auditMessage.setState(AuditMessage.STATE_REJECT);
						auditMessage.setReadState(AuditMessage.READ_STATE_READ);
						dbService.updateAuditStatus(auditMessage.getAuditMessageId(), auditMessage.getState());
						notifyStateChange(0 , auditMessage , null);
					} else{
						notifyStateChange(2 , null , json.getString("msg"));
					}
				} catch (Exception e) {
					e.printStackTrace();
					notifyStateChange(3 , null , null);
				}
			}
		}
		
	}

}
