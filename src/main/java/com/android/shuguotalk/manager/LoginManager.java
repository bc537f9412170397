/*
 * Runs a login or logout as an ordered array of Step values, one asynchronous server or SIP
 * request at a time. startLogin, startLoginWithArgs or doLoginout stores the array and calls
 * startNextStep on a new thread. Each step registers an observer and sends a request. That
 * observer's callback reports the step to every LoginCallback, then either calls startNextStep
 * again or ends the run through loginStoped. currentStep indexes mSteps and holds -1 while idle,
 * which the start methods and isLoginFinished check; groups fetched by updateGroup are kept in a
 * set that updateGroupMember then drains.
 */
package com.android.shuguotalk.manager;

import android.content.Context;

import com.android.logger.MLog;
import com.android.shuguotalk.R;
import com.android.shuguotalk.TalkApplication;
import com.android.shuguotalk.TalkEnvironment;
import com.android.shuguotalk.storage.StoragePaths;
import com.android.shuguotalk_lib.admin.Admin;
import com.android.shuguotalk_lib.admin.IAdminObserver;
import com.android.shuguotalk_lib.admin.IAdminService;
import com.android.shuguotalk_lib.api.API;
import com.android.shuguotalk_lib.config.IConfigObserver;
import com.android.shuguotalk_lib.group.IGroupObserver;
import com.android.shuguotalk_lib.group.SGGroup;
import com.android.shuguotalk_lib.group.SGGroupMember;
import com.android.shuguotalk_lib.oauth.IOAuthObserver;
import com.android.shuguotalk_lib.oauth.OAuthToken;
import com.android.shuguotalk_lib.user.IUserObserver;
import com.android.shuguotalk_lib.user.SGUser;
import com.android.shuguotalk_lib.video.data.SGLiveVideo;
import com.android.shuguotalk_lib.xunjian.Plan;
import com.android.shuguotalk_lib.xunjian.XunJianObserver;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.fenvavia.ngn.services.IPocCallService;
import org.fenvavia.ngn.services.IPocRegisterService;
import org.fenvavia.ngn.services.IPocSession;
import org.fenvavia.ngn.sip.PocSessionType;
import org.fenvavia.poc.configuration.Configuration;
import org.fenvavia.poc.register.PocRegisterObserver;
import org.fenvavia.poc.register.RegState;

public class LoginManager {
	
	private static final String TAG = "LoginManager";
	
	/**
	 * startNextStep runs these in the caller's array order, so updateGroupMember depends on an
	 * earlier updateGroup having filled the group set.
	 */
	public static enum Step {
		getToken,
		getTokenJwt,
		registerSip,
		getConfig,
		getLoginUserInfo,
		updateGroup,
		updateGroupMember,
		updateFriend,
		getAdmins,
		getPlans,
		logout
	};
	/**
	 * Re-registers SIP and then refreshes groups; cancelLogin matches by reference, so passing
	 * this same array cancels only a run started with it.
	 */
	public static final Step[] STEPS_FROM_NETWORK_RECOVERY = {Step.registerSip, Step.updateGroup};
	private Context context = TalkApplication.getContext();
	/**
	 * Set only by startLoginWithArgs and not cleared here, so a later startLogin still sees the
	 * last arguments when it reaches getTokenJwt.
	 */
	private Map<String, Map<String, Object>> mLoginArgs = null;
	private static final int init_step = -1;
	/**
	 * -1 means idle; otherwise the index in mSteps of the step in progress.
	 */
	private int currentStep = init_step;
	/**
	 * Written by cancelLogin and read by startNextStep on the login or callback thread; volatile
	 * makes the write visible there.
	 */
	private volatile boolean loginCanceled = false;
	private IPocRegisterService mPocRegisterService = null; //登录、登出SIP时使用
	private List<LoginCallback> callbacks = new ArrayList<LoginCallback>();
	/**
	 * Groups still waiting for a member fetch; filled by onGroupsUpdateEvent and emptied one group
	 * at a time during updateGroupMember.
	 */
	private HashSet<SGGroup> groups = new HashSet<SGGroup>();
	/**
	 * The group whose members were last requested, with its retry count; kept between requests so
	 * a retried group keeps its count.
	 */
	private GroupLoadState currentLoadMemberGroup;
	private Step[] mSteps;
	
	/**
	 * Completes both getToken and getTokenJwt.
	 */
	private IOAuthObserver authCallBack = new IOAuthObserver() {
		
		@Override
		public void onOAuthResult(int result, OAuthToken oAuthToken,
				String error) {
			MLog.i(TAG, "onOAuthResult:result=" + result + ",oAuthToken=" + oAuthToken + ",error=" + error + ",currentStep=" + currentStep);
			// A non-zero result reports the step as failed and ends the run with no further steps.
			if (result != 0) {
				notifyStepFinish(result, error);
				loginStoped();
			} else {
				// Token, login state, service start, user id and auto-login flag are all set
				// before the step is reported finished, so later steps can use the uid.
				talkEnvironment.updateAccessToken(mContext, oAuthToken);
				talkEnvironment.updateLoginState("registering");
				talkEnvironment.startService();
				Configuration.getInstance().setUserID(oAuthToken.getUid());
				Configuration.getInstance().setPOCAutoLoginFlag(true);
				MLog.i(TAG, "onOAuthResult: userId == "+oAuthToken.getUid());
				notifyStepFinish(result, error);
				startNextStep();
			}
		}
		
	};
	
	/**
	 * Completes the logout step and is registered only by that step.
	 */
	private PocRegisterObserver mPocLogoutObserver = new PocRegisterObserver() {
		@Override
		public void notifyRegistrationState(RegState state, int statusCode) {
			if(state == RegState.UNREGISTERED) {
				//登出时释放资源
				if (mPocRegisterService != null) {
					// Detaches itself so later registration changes do not repeat the teardown.
					mPocRegisterService.unRegisterObserver(mPocLogoutObserver);
				}
				TalkEnvironment.getInstance().destory();
				notifyStepFinish(0, null);
				startNextStep();
			}
		}
	};
	
	/**
	 * Completes registerSip: REGISTERED marks the user online and advances, while UNREGISTERED
	 * fails the step with result 2 and stops.
	 */
	private PocRegisterObserver mPocRegisterObserver = new PocRegisterObserver() {

		@Override
		public void notifyRegistrationState(RegState state, int statusCode) {
			
			MLog.i(TAG, "login poc register state = "+state);
			if (state == RegState.REGISTERED) {
				talkEnvironment.updateLoginState("registered");
				String userId = api.getCurrentUid();
				SubscribeManager.getInstance().subscribeUserById(userId);
				api.onLine();
				notifyStepFinish(0, null);
				startNextStep();
				// Runs after startNextStep returns, so the next request is already sent, or the
				// run has ended, before this state is stored.
				Configuration.getInstance().setLoginState("login_state_logined");
			} else if(state == RegState.UNREGISTERED) {
				talkEnvironment.updateLoginState("unregistered");
				notifyStepFinish(2, context.getString(R.string.tip_sip_register_error));
				loginStoped();
			}
		}
	};
	
	/**
	 * Only onConfigLoadFinish drives the getConfig step; the function-config result is stored
	 * without affecting it.
	 */
	private IConfigObserver configObserver = new IConfigObserver() {
		
		@Override
		public void onConfigLoadFinish(int result) {
			MLog.i(TAG,"onConfigLoadFinish:result="+result);
			if (result != 0) {
				notifyStepFinish(result,context.getString(R.string.tip_config_load_error));
				loginStoped();
			} else {
				notifyStepFinish(result,null);
				startNextStep();
			}
		}

		@Override
		public void onFunctionConfigLoadFinish(int result,
											   Map<String, String> function, String msg) {
			MLog.i(TAG,"onFunctionConfigLoadFinish:result="+result + ", function = "+function + ", msg = "+msg);
			if (result != 0) {
				// On failure the function config becomes null instead of keeping an older value.
				talkEnvironment.setFunctionConfig(null);
			}else{
				talkEnvironment.setFunctionConfig(function);
			}
		}
	};
	
	/**
	 * Shared by getLoginUserInfo through onUserGet and updateFriend through onFriendsUpdateEvent.
	 */
	private IUserObserver userObserver = new IUserObserver() {
		
		@Override
		public void onUserGet(int result, SGUser user, String error) {
			if (result != 0) {
				notifyStepFinish(result,context.getString(R.string.tip_userinfo_load_error));
				loginStoped();
			} else {
				// Company values must reach Configuration first, because subscribeTopicCompanyId
				// reads the company id from there.
				syncConfigurationBySGUser(user);
				subscribeTopicCompanyId();
				notifyStepFinish(result,null);
				startNextStep();
			}
		}
		
		@Override
		public void onSearchUserResult(int result, long id,
				List<SGUser> usersList, String error) {
			
		}
		
		@Override
		public void onPasswordChanged(int result, String error) {
			
		}
		
		@Override
		public void onFriendsUpdateEvent(int result, Collection<SGUser> users,
				String error) {
			if (result != 0) {
				notifyStepFinish(result,context.getString(R.string.tip_friend_update_error));
				loginStoped();
			} else {
				notifyStepFinish(result,null);
				startNextStep();
			}
		}
		
		@Override
		public void onFriendPrefenceGet(SGUser user) {
			
		}
		
		@Override
		public void onFriendModify(int result, String error) {
			
		}
		
		@Override
		public void onFriendDelete(int result, SGUser friend, String error) {
			
		}
		
		@Override
		public void onFriendAdd(int result, String error) {
			
		}
	};
	
	private IGroupObserver groupObserver = new IGroupObserver() {
		
		@Override
		public void onMemberNameChanged(int result, String groupId,
				String userId, String newName) {
			
		}
		
		@Override
		public void onMemberLevelChange(int result, String groupId,
				String memberId, String newLevel) {
			
		}
		
		// Drives updateGroupMember: each reply either retires the current group or raises its
		// retry count, then the next request is sent; once none is sent, the step finishes with
		// this reply's result.
		@Override
		public void onMemberGeted(int result, String groupId, String error) {
			if (currentLoadMemberGroup != null) {
				// retryCount goes 0, 1, 2 on failures, so a group is dropped after its third
				// failed reply; setGroupTalkLevel still runs for it.
				if (result == 0 || currentLoadMemberGroup.retryCount > 1) {
					groups.remove(currentLoadMemberGroup.group);
					setGroupTalkLevel(groupId);
				} else {
					currentLoadMemberGroup.retryCount++;
				}
				// A failed group stays in the unchanged set, whose iteration order is then the
				// same, so startUpdateGroupMember requests that group again.
				if (!startUpdateGroupMember()) {
					notifyStepFinish(result,null);
					startNextStep();
				}
			}
		}
		
		@Override
		public void onMemberDeleted(int result, String groupId,
				Collection<SGGroupMember> members, String error) {
			
		}
		
		@Override
		public void onMemberAdded(int result, String groupId,
				Collection<SGGroupMember> members, String error) {
			
		}
		
		@Override
		public void onLiveVideoList(int status, ArrayList<SGLiveVideo> list) {
			
		}
		
		// Completes updateGroup and adds the fetched groups to the set that updateGroupMember
		// consumes.
		@Override
		public void onGroupsUpdateEvent(int result, Collection<SGGroup> groupList,
				String error) {
			if (result != 0) {
				notifyStepFinish(result,context.getString(R.string.tip_group_load_error));
				loginStoped();
			} else {
				groups.addAll(groupList);
				notifyStepFinish(result,null);
				startNextStep();
			}
		}
		
		@Override
		public void onGroupSearchResult(int result, List<SGGroup> groupList,
				String error) {
			
		}
		
		@Override
		public void onGroupMemberGetedByPage(int result,
				Collection<SGGroupMember> groupMember, int[] memberIndex, String error) {
			
		}
		
		@Override
		public void onGroupExited(int result, SGGroup group, String error) {
			
		}
		
		@Override
		public void onGroupDeleted(int result, SGGroup group, String error) {
			
		}
		
		@Override
		public void onGroupCreated(int result, SGGroup group, String error) {
			
		}
	};
	
	/**
	 * Completes getPlans; a failure here reports loginFinish rather than a failed step.
	 */
	private XunJianObserver xjObserver = new XunJianObserver(){
		@Override
		public void onPlansUpdateEvent(int result, List<Plan> plans, String error) {
			super.onPlansUpdateEvent(result, plans, error);
			MLog.i(TAG, "onPlansUpdateEvent: result = "+result+",plans:"+plans);
			if (result != 0) {
				notifyLoginFinish();
				loginStoped();
			} else {
				notifyStepFinish(result, null);
				startNextStep();
			}
		}
	};
	
	/**
	 * Completes getAdmins; on success the admin list is written to the database before the step is
	 * reported.
	 */
	private IAdminObserver adminObserver = new IAdminObserver(){

		@Override
		public void onSearchAdminsResult(int result, List<Admin> admins,
				String error) {
			super.onSearchAdminsResult(result, admins, error);
			MLog.i(TAG, "onSearchAdminsResult: admins = "+admins);
			if(result != 0){
				notifyLoginFinish();
				loginStoped();
			}else{
				IAdminService service = (IAdminService) api.getService("AdminService");
				service.saveAdminToDB(admins);
				notifyStepFinish(result, null);
				startNextStep();
			}
		}
		
	};
	public static LoginManager instance;
	private TalkEnvironment talkEnvironment = TalkEnvironment.getInstance();
	private API api = talkEnvironment.getApi();
	private Context mContext;
	
	/**
	 * Field initializers, including api, run before this body, so the SIP register service can be
	 * looked up here.
	 */
	private LoginManager() {
		mPocRegisterService = (IPocRegisterService) api.getService("PocRegisterService");
		mContext = TalkApplication.getContext();
	}
	
	/**
	 * Lazily creates the single instance; synchronized so concurrent first calls build only one.
	 */
	public static synchronized LoginManager getInstance() {
		if (instance == null) {
			instance = new LoginManager();
		}
		return instance;
	}
	
	/**
	 * Returns to idle at once so a new start is accepted. It then unregisters the group, user,
	 * config, SIP register, OAuth and xjObserver observers on a separate thread.
	 */
	private void loginStoped() {
		currentStep = init_step;
		new Thread() {
			@Override
			public void run() {
				super.run();
				api.unregisterObserver(groupObserver);
				api.unregisterObserver(userObserver);
				api.unregisterObserver(configObserver);
				mPocRegisterService.unRegisterObserver(mPocRegisterObserver);
				api.unregisterObserver(authCallBack);
				api.unregisterObserver(xjObserver);
			}
		}.start();
	}
	
	/**
	 * currentStep is reset before the callbacks run, so isLoginFinished already returns true
	 * inside loginFinish.
	 */
	private synchronized void notifyLoginFinish() {
		MLog.i(TAG,"step notifyLoginFinish");
		currentStep = init_step;
		for (LoginCallback callback:callbacks) {
			callback.loginFinish();
		}
	}
	
	private synchronized void notifyStepFinish(int result, String error) {
		Step firstStep = mSteps[0];
		// Once cancelLogin or loginStoped has reset currentStep to -1, a late result is attributed
		// to the array's first step.
		Step stepNow = currentStep > init_step ? mSteps[currentStep] : firstStep;
		MLog.i(TAG,"step:"+stepNow+" finish "+error);
		for (LoginCallback callback:callbacks) {
			callback.stepFinish(stepNow, result, error);
		}
	}
	
	private synchronized void notifyStepStart(Step step) {
		for (LoginCallback callback:callbacks) {
			callback.stepStart(step);
		}
	}
	
	/**
	 * Applies the user's talk priority and the group's level to the existing chat session of a
	 * non-large group; does nothing when the group, membership or session is missing.
	 */
	private void setGroupTalkLevel(String groupId) {
		SGGroup group = api.getGroupById(groupId);
		if (group != null&& !"large".equals(group.getType())) {
			SGGroupMember member = group.getMember(api.getCurrentUid());
			if (member != null) {
				String roomId = group.getRoomId();
				IPocCallService callService = (IPocCallService) api.getService("PocCallService");
				IPocSession session = callService.getSession(roomId, PocSessionType.chat);
				if (session != null) {
					MLog.i(TAG, "session talk level = "+member.getTalkLevel()+",session level:"+group.getGroupLevel());
					session.setPocTBPriority(member.getTalkLevel());
					session.setSessionLevel(group.getGroupLevel());
				}
			}
		}
	}
	
	/**
	 * Each case either sends a request whose observer calls back here, or calls this method
	 * directly to skip. With STEPS_FROM_NETWORK_RECOVERY, index 0 registers SIP and the REGISTERED
	 * callback moves to index 1 to fetch groups. Its callback then moves to index 2, which ends
	 * the run.
	 */
	private void startNextStep() {
		if (loginCanceled) {
			// A canceled run stops silently, and no callback hears that it ended.
			return;
		}
		currentStep ++;
		if (currentStep >= mSteps.length) {
			notifyLoginFinish();
			loginStoped();
		} else {
			Step step = mSteps[currentStep];
			MLog.i(TAG,"start step:"+step);
			notifyStepStart(step);
			switch (step) {
			case getToken:
				{
					api.registerObserver(authCallBack);
					String account = Configuration.getInstance().getUserName();
					String pwd = Configuration.getInstance().getPassword();
					api.doLogin(account, pwd);
				}
				break;
			case getTokenJwt:
				{
					api.registerObserver(authCallBack);
					String account = Configuration.getInstance().getUserName();
					String pwd = Configuration.getInstance().getPassword();
					// Without arguments this falls back to a plain password login; with them, the
					// map under the tokenjwt key is passed on.
					if(mLoginArgs == null){
						api.doLogin(account, pwd);
					}else{
						Map<String, Object> mTokenJwt = mLoginArgs.get("tokenjwt");
						MLog.i(TAG, "tokenjwt : "+mTokenJwt.keySet());
						api.doLoginExt(account, pwd, mTokenJwt);
					}
				}
				break;
			case registerSip:
				{
					mPocRegisterService.registerObserver(mPocRegisterObserver);
					mPocRegisterService.register();
				}
				break;
			case getConfig:
			{
				String userId = api.getCurrentUid();
				MLog.i(TAG,"uid = "+userId);
				api.registerObserver(configObserver);
				api.updateFunctionConfigFromServer(userId);
				// Both requests go out, but only the general config's callback advances the step.
				api.updateConfigFromServer();
			}
				break;
			case updateGroupMember:
				// Skipped steps call startNextStep directly, so no stepFinish is reported for
				// them.
				if (groups.size() > 0) {
					if (!startUpdateGroupMember()) {
						startNextStep();
					}
				} else {
					startNextStep();
				}
				break;
			case updateGroup:
				api.registerObserver(groupObserver);
				api.updateGroupFromServer();
				break;
			case updateFriend:
				api.registerObserver(userObserver);
				api.updateFriendsFromServer();
				break;
			case getLoginUserInfo:
				api.registerObserver(userObserver);
				api.getUserFromServer(api.getCurrentUid());
				break;
			case getAdmins:
				api.registerObserver(adminObserver);
				api.getAdminsFromServer();
				break;
			case getPlans:
				// When isSupportFunction reports the module unsupported, the step is skipped
				// without a request.
				if(!TalkEnvironment.getInstance().isSupportFunction(StoragePaths.moduleNames[12], 12)){//不需要支持巡建模块
					startNextStep();
					break;
				}
				api.registerObserver(xjObserver);
				api.updatePlansFromServer();
				break;
			case logout:
				// Activities are closed and auto-login and login state are turned off before
				// unregistering from SIP; mPocLogoutObserver then finishes the step.
				ActivityStack.finishAll();
				//登出时停POC
				Configuration.getInstance().setPOCAutoLoginFlag(false);
				Configuration.getInstance().setLoginState("login_state_loginout");
				TalkEnvironment.getInstance().updateLoginState("unregistering");
				mPocRegisterService.registerObserver(mPocLogoutObserver);
				mPocRegisterService.unRegister();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Sends a member request for the first non-large group in the set and returns true, or returns
	 * false when nothing was requested; large groups met on the way are removed.
	 */
	private boolean startUpdateGroupMember() {
		Iterator<SGGroup> it = groups.iterator();
		MLog.i(TAG,"startUpdateGroupMember:"+it.hasNext());
		if (it.hasNext()) {
			SGGroup group = it.next();
			if (group != null) {
				// Large groups are removed and the search recurses; the recursion's result is
				// returned, so the caller advances when nothing was requested.
				if ("large".equals(group.getType())) {
					groups.remove(group);
					return startUpdateGroupMember();//跳过large group
				} else {
					MLog.i(TAG,"update group member:"+group.getDisplayName());
					// A new GroupLoadState with retryCount 0 is made only when the group changes,
					// so retries of the same group keep counting.
					if (currentLoadMemberGroup == null || group != currentLoadMemberGroup.group) {
						currentLoadMemberGroup = new GroupLoadState(group);
					}
					api.getGroupMember(group.getGroupId());
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Subscribes to the company id already stored in Configuration by syncConfigurationBySGUser.
	 */
	private void subscribeTopicCompanyId(){
		//订阅企业ID为默认主题
		String companyId = Configuration.getInstance().getCompanyId();
		MLog.i(TAG,"onUserGet : companyId = "+companyId + ", companyCode = "
				+ Configuration.getInstance().getCompanyCode() + " departmentId = " 
				+ Configuration.getInstance().getDepartmentId() + ", departmentName = " 
				+ Configuration.getInstance().getDepartmentName());
		//订阅企业ID
		SubscribeManager.getInstance().subscribeCompany(companyId);
	}

	/**
	 * 根据自己的信息为Configuration中的参数赋值
	 * @param user
	 */
	private void syncConfigurationBySGUser(SGUser user){
		// Called only after a successful onUserGet, before the company topic is subscribed.
		TalkEnvironment.getInstance().saveUser(mContext, user);
		Configuration.getInstance().setCompanyId(user.getCompanyId());
		Configuration.getInstance().setCompanyCode(user.getCompanyCode());//企业号
		Configuration.getInstance().setDepartmentId(user.getDepartmentId());
		Configuration.getInstance().setDepartmentName(user.getDepartmentName());
	}
	/**
	 * Only the steps array identical to the running one (same reference) cancels it; the pending
	 * callback no longer advances it afterwards.
	 */
	public void cancelLogin(Step[] steps) {
		// Resetting currentStep lets a new start begin at once.
		if (mSteps == steps) {
			loginCanceled = true;
			currentStep = init_step;
		}
	}
	
	/**
	 * True while idle, including before the first login.
	 */
	public boolean isLoginFinished() {
		MLog.i(TAG,"isLoginFinished:"+currentStep);
		return currentStep == init_step;
	}
	
	/**
	 * Duplicate registrations are ignored, so each callback is notified once per event.
	 */
	public synchronized void registerCallback(LoginCallback callback) {
		if (!callbacks.contains(callback)) {
			callbacks.add(callback);
		}
	}
	
	/**
	 * Ignored while a run is in progress; otherwise clears a previous cancel and runs the first
	 * step on a new thread, returning immediately.
	 */
	public void startLogin(final Step[] steps) {
		MLog.i(TAG,"startLogin:currentStep="+currentStep);
		if (currentStep == init_step) {
			loginCanceled = false;
			mSteps = steps;
			new Thread() {
				@Override
				public void run() {
					super.run();
					Thread.currentThread().setName("Loginmanager.loginthread");
					startNextStep();
				}
			}.start();
		}
	}
	
	/**
	 * Same as startLogin, but also keeps args for the getTokenJwt step.
	 */
	public void startLoginWithArgs(final Step[] steps,Map<String, Map<String, Object>> args){
		MLog.i(TAG,"startLogin:currentStep="+currentStep);
		if (currentStep == init_step) {
			loginCanceled = false;
			mSteps = steps;
			mLoginArgs = args;
			new Thread() {
				@Override
				public void run() {
					super.run();
					Thread.currentThread().setName("Loginmanager.loginthread");
					startNextStep();
				}
			}.start();
		}
	}
	
	/**
	 * Starts steps like startLogin; when loginOut is true, the login state is set to logged out on
	 * the calling thread right after the run starts.
	 */
	public void doLoginout(final Step[] steps,boolean loginOut) {
		if (currentStep == init_step) {
			loginCanceled = false;
			mSteps = steps;
			new Thread() {
				@Override
				public void run() {
					super.run();
					Thread.currentThread().setName("Loginmanager.loginthread");
					startNextStep();
				}
			}.start();
			if(loginOut){
				Configuration.getInstance().setLoginState("login_state_loginout");
			}
		}
	}
	
	public synchronized void unRegisterCallback(LoginCallback callback) {
		if (callbacks.contains(callback)) {
			callbacks.remove(callback);
		}
	}
	
	/**
	 * Pairs a group with the number of times its member fetch has been retried.
	 */
	class GroupLoadState {
		public SGGroup group;
		int retryCount = 0;
		public GroupLoadState(SGGroup group) {
			this.group = group;
		}
	}
}
