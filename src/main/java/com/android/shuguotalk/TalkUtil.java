/*
 * Static helpers over the NgnEngine call and talk services and the shared TalkEnvironment.
 * Sessions are looked up by identity and type or by id, with -1 standing for no session. A
 * session's call and floor states turn into display text, and the primary session and group are
 * chosen and saved in the environment. Invite limits, phone call state, free storage and AMR file
 * length are also checked here.
 */
package com.android.shuguotalk;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.android.logger.MLog;
import com.android.shuguotalk.config.AppConfig;
import com.android.shuguotalk_lib.api.API;
import com.android.shuguotalk_lib.group.SGGroup;
import com.android.shuguotalk_lib.user.SGUser;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.Locale;

import org.fenvavia.ngn.NgnEngine;
import org.fenvavia.ngn.services.IPocCallService;
import org.fenvavia.ngn.services.IPocSession;
import org.fenvavia.ngn.services.IPocTalkService;
import org.fenvavia.ngn.sip.PocSessionType;
import org.fenvavia.poc.call.PocCallState;
import org.fenvavia.poc.talk.TBCPEventType;

public class TalkUtil {
	/**
	 * Walks the file frame by frame from byte offset 6. Bits 3 to 6 of each frame's first byte
	 * index packedSize, and the frame spans that entry plus one byte. Each counted frame adds 20
	 * ms to the total, which is returned in seconds with one decimal.
	 */
	public static float getAmrDuration(File file) {
	      long duration = -1;
	      int[] packedSize = { 12, 13, 15, 17, 19, 20, 26, 31, 5, 0, 0, 0, 0, 0, 0, 0 };
	      RandomAccessFile randomAccessFile = null;
	      try {
	          // Mode "rw" opens the file for reading and writing and creates it if it is absent.
	          randomAccessFile = new RandomAccessFile(file, "rw");
	          long length = file.length();//文件的长度
	          int pos = 6;//设置初始位置
	          int frameCount = 0;//初始帧数
	          int packedPos = -1;
	          byte[] datas = new byte[1];//初始数据值
	          while (pos <= length) {
	              randomAccessFile.seek(pos);
	              // A failed read at pos means the walk reached the end; duration is then seeded
	              // from the file length before the frame total is added.
	              if (randomAccessFile.read(datas, 0, 1) != 1) {
	                  duration = length > 0 ? ((length - 6) / 650) : 0;
	                  break;
	              }
	              // For a first byte of 0x3C, (0x3C >> 3) & 0x0F is 7, so pos moves forward by
	              // packedSize[7] + 1 = 32.
	              packedPos = (datas[0] >> 3) & 0x0F;
	              pos += packedSize[packedPos] + 1;
	              frameCount++;
	          }
	          duration += frameCount * 20;//帧数*20
	      } catch (IOException e) {
	          e.printStackTrace();
	          // Any read error makes the result 0.0.
	          duration = 0;
	      } finally {
	          if (randomAccessFile != null) {
	              try {
	                  randomAccessFile.close();
	              } catch (IOException e) {
	                  e.printStackTrace();
	                  duration = 0;
	              }
	          }
	      }
	      // For example, 1500 ms gives 1.5. DecimalFormat ".0" uses US symbols, so the decimal
	      // separator is always a dot for parseFloat.
	      float rtn = (float)duration/1000;
	      DecimalFormat df = new DecimalFormat(".0", new DecimalFormatSymbols(Locale.US));
	      rtn = Float.parseFloat(df.format(rtn));
	      return rtn;
	}

    /**
     * 根据当前会话状态获取对讲状态文本
     *
     */
    public static String getTalkStateText(long sessionId,PocSessionType pocSessionType) {
        // A CALLING call state takes precedence over the talk state, so a session still being set
        // up always shows the connecting text.
        Context mCtx = TalkApplication.getContext();
        IPocTalkService talkService = NgnEngine.getInstance().getTalkService();
        IPocCallService callService = NgnEngine.getInstance().getCallService();
        PocCallState pocCallState = callService.getCallState(sessionId);
        if(PocCallState.CALLING.equals(pocCallState)) {
            return mCtx.getString(R.string.talk_connecting);
        }
        TBCPEventType state = talkService.getTalkState(sessionId);
        // Idle text is the fallback for any state or reason that the switch does not set.
        String text = mCtx.getString(R.string.state_idle);
        MLog.i("TalkUtil","talkState="+state);
        API api = TalkEnvironment.getInstance().getApi();
        switch(state){
        case REQUESTING:
            text = mCtx.getString(R.string.talk_request_msg);
            break;
        case DENY:
            // A deny with reason 3 shares its text with revoke reason 1; any other deny reason
            // gets the generic rejection text.
            int reason = talkService.getDenyReason(sessionId);
            if(3==reason){
            	text = mCtx.getString(R.string.tbcp_revoke_or_deny_reason_one_user);
            }else{
            	text = mCtx.getString(R.string.msg_request_reject);
            }
            break;
        case REVOKE:
            int revokeReason = talkService.getRevokeReason(sessionId);
            // Revoke reasons 1 to 5 each map to their own string; any other value keeps the idle
            // fallback.
            switch(revokeReason){
            case 1:
                text = mCtx.getString(R.string.tbcp_revoke_or_deny_reason_one_user);
                break;
            case 2:
                text = mCtx.getString(R.string.tbcp_revoke_or_deny_reason_too_long);
                break;
            case 3:
                text = mCtx.getString(R.string.tbcp_revoke_or_deny_reason_no_permission);
                break;
            case 4:
                text = mCtx.getString(R.string.tbcp_revoke_or_deny_reason_preempted);
                break;
            case 5:
                text = mCtx.getString(R.string.tbcp_revoke_or_deny_reason_no_data);
                break;
            }
            break;
        case TALKING:
        case GRANTED:
            text = mCtx.getString(R.string.user_self_talk);
            break;
        case TAKEN:
        case LISTENING:
            // TAKEN and LISTENING mean another member holds the floor, so the text names that
            // speaker.
            text = getTalkingStr(mCtx, talkService,sessionId,pocSessionType,api);
            break;
        case IDLE:
            text = mCtx.getString(R.string.talk_state_text_idle);
        default:
            break;
        }
        
        return text;
    }
    
    /**
     * Finds the speaker's name and puts it into the who_talk format string. For prearranged and
     * chat sessions it uses AppUtil.getRealName, but only if the session still has an identity.
     * For other types it uses the SGUser display name, or the real name when the user is not
     * found. If no speaker URI exists, unknow_name is used.
     */
    private static String getTalkingStr(Context mCtx,IPocTalkService talkService,long sessionId,PocSessionType pocSessionType,API api){
    	String text = null;
    	String talking_str = mCtx.getString(R.string.who_talk);
    	String speakingUserId = talkService.getSpeakingUri(sessionId);
    	MLog.i("TalkUtil", "getTalkingStr: userid = "+speakingUserId);
    	if(!TextUtils.isEmpty(speakingUserId)){
            boolean needCShowRealName = (PocSessionType.prearranged == pocSessionType 
            		|| PocSessionType.chat == pocSessionType);
            if(needCShowRealName){
            	if(!TextUtils.isEmpty(getSessionIdentity(sessionId))) {
            		text = AppUtil.getRealName(speakingUserId);
            	}
            }else{
            	//得到发言人
            	SGUser speakingUser = api.getUserById(speakingUserId);
            	MLog.i("TalkUtil", "getTalkingStr: user = "+speakingUser);
            	if (speakingUser == null) {
            		text = AppUtil.getRealName(speakingUserId);
            	}else{
            		text = speakingUser.getDisplayName();
            	}
            	MLog.i("TalkUtil", "getTalkingStr: speakingName = "+text);
            }
        }
        if(text == null){
        	text = mCtx.getString(R.string.unknow_name);
        }
    	if(text != null)
        	text = String.format(talking_str, text);
    	return text;
    }
    
    /**
     * 获得指定identity和type的session的文本描述
     * @param identity
     * @param pocSessionType
     * @return
     */
    public static String getSessionTalkText(String identity, PocSessionType pocSessionType) {
        IPocCallService callService = NgnEngine.getInstance().getCallService();
        IPocSession session = callService.getSession(identity,pocSessionType);
        // Returns null when no session matches, so callers can tell "no session" apart from any
        // state text.
        if(null == session) {
            return null;
        }
        long sessionId = session.getId();
        return TalkUtil.getTalkStateText(sessionId,pocSessionType);
    }
    
    /**
     * 选择当前的主要会话
     */
    public static void computePrimarySession() {
        // First keeps the primary group's chat session if it is calling or connected. An empty or
        // unknown primary group id is cleared instead. Otherwise it picks the first running chat
        // session, or failing that the first running session, and stores -1 when none run. A group
        // that exists but is not in a call falls through to the same search.
        TalkEnvironment environment = TalkEnvironment.getInstance();
        API api = environment.getApi();
        String primaryGroupId = environment.getPrimaryGroupId();
        SGGroup group = api.getGroupById(primaryGroupId);
        if(TextUtils.isEmpty(primaryGroupId) || group == null) {
            environment.setPrimaryGroupId(null);
        } else {
            long sessionid = TalkUtil.getSessionId(group.getRoomId(), PocSessionType.chat);
            boolean isInCall = (sessionid != -1 && TalkUtil.isConnected(sessionid));
            if(isInCall) {
                environment.setPrimarySessionId(sessionid);
                return;
            }
        }
        IPocCallService callService = NgnEngine.getInstance().getCallService();
        List<IPocSession> runningSessionList = callService.getRunningSessions();
        if(runningSessionList == null || runningSessionList.size() < 1) {
            environment.setPrimarySessionId(-1);
            return;
        }
        IPocSession selectedSession = null;
        for (IPocSession session : runningSessionList) {
            if(PocSessionType.chat.equals(session.getSessionType())) {
                selectedSession = session;
                break;
            }
        }
        MLog.i("TalkUtil", "computePrimarySession selectedSession="+selectedSession);
        if(selectedSession == null) {
            environment.setPrimarySessionId(runningSessionList.get(0).getId());
        } else {
            environment.setPrimarySessionId(selectedSession.getId());
            // The primary group is filled in from the chosen chat session's room id only when none
            // is set, so an existing choice is never replaced here.
            String groupId = environment.getPrimaryGroupId();
            if(groupId == null) {
                SGGroup userGroup = api.getGroupByRoomId(selectedSession.getPocIdentity());
                if(userGroup != null) {
                    MLog.i("TalkUtil", "computePrimarySession selectedSession.id="+selectedSession.getId()
                            +",group id = " +userGroup.getGroupId());
                    environment.setPrimaryGroupId(userGroup.getGroupId());
                }
            }
        }
    }
    /**
     * 是否是聊天或预约会话
     * @param sessionId
     * @return
     */
    public static boolean isChatOrPrearranged(long sessionId) {
        IPocCallService callService = NgnEngine.getInstance().getCallService();
        // An unknown id yields no session, so the method returns false.
        IPocSession session = callService.getSession(sessionId);
        if(session != null) {
            PocSessionType type = session.getSessionType();
            if(type == PocSessionType.chat || type == PocSessionType.prearranged) {
                return true;
            }
        }
        return false;
    }
    /**
     * 电话状态
     * @param mContext
     * @return
     */
	public static boolean isInCall(Context mContext) {
		TelephonyManager tm = (TelephonyManager) mContext
				.getSystemService(Context.TELEPHONY_SERVICE);
		// Both ringing and off-hook count as in a call; only CALL_STATE_IDLE returns false.
		if (tm.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
			return true;
		}
		return false;
	}
	
	/**
     * 如果未预约该用户，且会话数达到上限，则无法会话
     *
     * @param context
     * @param inviteGroupID
     * @return
     */
    public static boolean canInvite(Context context,String inviteGroupID) {
        // Allows the invite when inviteAll is set, when a chat session with the group already
        // exists, or when the group is one of the default groups. Otherwise the invite is refused
        // with a toast once the default group count reaches maxInviteNum. With maxInviteNum 3,
        // three default groups and a new id, it returns false.
        int maxInviteNum = AppConfig.maxInviteNum;
        if(AppConfig.inviteAll){//如果可以主动邀请所有人时
        	MLog.i("TalkUtil", "cann invite all  ");
        	return true;
        }
        IPocCallService pocCallService = NgnEngine.getInstance().getCallService();
        IPocSession existSession = pocCallService.getSession(inviteGroupID, PocSessionType.chat);
        MLog.i("TalkUtil", "existSession = "+existSession);
        if (existSession == null) {
            List<String> sessionList = pocCallService.getDefaultGroups();
            if (!sessionList.contains(inviteGroupID)) {
                if (sessionList.size() >= maxInviteNum) {
                    Toast.makeText(
                            context,
                            context.getString(R.string.tip_already_reach_max_session_num,
                                    maxInviteNum),
                            Toast.LENGTH_SHORT).show();
                    return false;
                }
                MLog.i("TalkUtil", "maxInviteNum = "+maxInviteNum+",currentSize="+sessionList.size());
            }
        }
        return true;
    }
    /**
     * SD卡空间是否足够
     *
     * @param path
     * @return true if the free memory is at least 5M.Otherwise false.
     */
    public static boolean hasEnoughFreeSpace(String path) {
        // Measures the external storage root, whatever path is passed: 1280 free blocks of 4096
        // bytes give 5242880 bytes, exactly 5 MiB, which passes.
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        long freeBlocks = stat.getFreeBlocks();
        long blockSize = stat.getBlockSize();
        MLog.i("TalkUtil","free memory = "+ freeBlocks * blockSize);
        return freeBlocks * blockSize >= 5242880L; //5M
    }
    
    /**
     * 根据POC类型及URI获取会话ID
     * @param identity
     * @return
     */
    public static long getSessionId(String identity,PocSessionType pocSessionType) {
        IPocCallService callService = NgnEngine.getInstance().getCallService();
        IPocSession session = callService.getSession(identity,pocSessionType);
        if(session == null) {
            // -1 is the no-session value that computePrimarySession and hangUpSession pass on to
            // isConnected.
            return -1;
        }
        return session.getId();
    }
    
    /**
     * 根据会话ID 获取会话URI
     * @param sessionId
     * @return
     */
    public static String getSessionIdentity(long sessionId) {
        IPocCallService callService = NgnEngine.getInstance().getCallService();
        IPocSession session = callService.getSession(sessionId);
        if(session == null) {
            return null;
        }else{
            return session.getPocIdentity();
        }
    }    
    /**
     * 挂断指定会话
     * @param pocId
     * @param pocSessionType
     */
    public static void hangUpSession(String pocId,PocSessionType pocSessionType) {
        IPocCallService callService = NgnEngine.getInstance().getCallService();
        long sessionId = TalkUtil.getSessionId(pocId, pocSessionType);
        MLog.i("TalkUtil", "hangOffSessionByID:"+pocSessionType +",sessionId="+sessionId);
        // Hangs up only when the session is calling or connected; a missing session leaves the id
        // at -1, which normally fails this check.
        boolean isConnected = isConnected(sessionId);
        if(!isConnected) {
            MLog.i("TalkUtil", "session is not connected:"+sessionId);
            return;
        }
        MLog.i("TalkUtil", "session isConnected:"+sessionId);
        callService.hangUpCall(sessionId);
    }
    /**
     * 判断会话状态
     * 
     * @param sessionId
     * @return
     */
    public static boolean isConnected(long sessionId) {
        IPocCallService callService = NgnEngine.getInstance().getCallService();
        PocCallState callState = callService.getCallState(sessionId);
        MLog.i("TalkUtil", "isConnected sessionId="+sessionId+",callState ="+callState);
        // CALLING counts as connected, so a call still being set up can be hung up and can stay
        // the primary session.
        return PocCallState.CALLING.equals(callState) || PocCallState.CONNECTED.equals(callState);
    }
    
}
