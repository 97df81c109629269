/*
 * Wraps each server endpoint in one method that builds name/value pairs and hands them to post.
 * post adds version, IMEI and os fields, posts a UTF-8 form over a fresh DefaultHttpClient and
 * parses the answer with fastjson. Calls that need a login go through session, which puts personId
 * and sessionId in front of the other pairs. Results come back as the info field mapped onto a
 * DTO, or through whole as the entire answer mapped onto an IcdType subclass; void calls only
 * check for success. Any failure is a MessagingException: type 1 for a non-200 status or an I/O
 * error, type 0 for unparsable text or a resultCode other than "0".
 */
package com.albeno.android.api;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.albeno.android.dto.DynamicListInfoDTO;
import com.albeno.android.dto.DynamicListMsgDTO;
import com.albeno.android.dto.DynamicReplyListMsgDTO;
import com.albeno.android.dto.RetrivePsnInfoInfoDTO;
import com.albeno.android.dto.StuGroupResultDTO;
import com.albeno.android.dto.StudentDetailInfoDTO;
import com.albeno.android.dto.StudentNextNOMsgDTO;
import com.albeno.android.dto.TopicListMsgDTO;
import com.albeno.android.dto.TopicMyIndexInfoDTO;
import com.albeno.android.dto.TopicThreadListInfoDTO;
import com.albeno.android.dto.VerifyCodeInfoDTO;
import com.albeno.android.dto.VoteRemarkListMsgDTO;
import com.albeno.android.error.MessagingException;
import com.albeno.android.model.IcdType;
import com.albeno.android.model.User;
import com.albeno.android.util.AndroidUtil;
import com.albeno.android.util.Config;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * The server's calls. Each posts its parameters as a form to the server in Config, with the app
 * version, device id and OS, and parses the JSON answer; a failed request or a resultCode other
 * than "0" throws MessagingException with the server's resultInfo.
 */
public class ApiManager {

	/**
	 * Read on every post to get the app version and device id; AppContext passes the Application,
	 * which outlives any screen.
	 */
	private final Context context;

	public ApiManager(Context context) {
		this.context = context;
	}

	/**
	 * Posts the name/value pairs to the path; returns the whole answer.
	 */
	private JSONObject post(String path, Object... params) throws MessagingException {
		// The three fixed fields go first in every request, ahead of the caller's pairs.
		List<NameValuePair> form = new ArrayList<NameValuePair>();
		form.add(new BasicNameValuePair("version", AndroidUtil.getAppVersion(context)));
		form.add(new BasicNameValuePair("IMEI", AndroidUtil.getDeviceId(context)));
		form.add(new BasicNameValuePair("os", "Android"));
		// params alternate name and value, so the step is 2; an odd count makes params[i + 1]
		// throw ArrayIndexOutOfBoundsException.
		for (int i = 0; i < params.length; i += 2) {
			// A null value drops the whole pair, so optional fields such as classId, topicId or
			// parentId are left out of the form rather than sent as the text "null" that
			// String.valueOf would give.
			if (params[i + 1] != null) {
				// Names must be Strings or the cast throws ClassCastException; values go through
				// String.valueOf, so true becomes "true" and page 2 becomes "2".
				form.add(new BasicNameValuePair((String) params[i], String.valueOf(params[i + 1])));
			}
		}
		String body;
		// A new client is made per call and shut down in finally, so no connection is reused
		// between requests.
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			// Config.VERSION picks the base URI that the path is appended to; each path given in
			// this class starts with a slash.
			HttpPost post = new HttpPost(Config.Uri.BASE_URIS[Config.VERSION] + path);
			post.setEntity(new UrlEncodedFormEntity(form, "utf-8"));
			HttpResponse response = client.execute(post);
			// The body is read before the status is checked, so the entity is consumed even on an
			// error status.
			body = EntityUtils.toString(response.getEntity(), "utf-8");
			// A non-200 status throws type 1 with the code in the message; this exception is not
			// an IOException, so the catch below leaves it alone and only finally runs.
			if (response.getStatusLine().getStatusCode() != 200) {
				throw new MessagingException(1, "服务器错误：" + response.getStatusLine().getStatusCode());
			}
		} catch (IOException e) {
			// Timeouts, refused connections and read errors all end here as type 1, and the cause
			// is not kept.
			throw new MessagingException(1, "网络连接失败");
		} finally {
			client.getConnectionManager().shutdown();
		}
		JSONObject answer;
		try {
			// Malformed text makes fastjson throw a RuntimeException, which becomes type 0.
			answer = JSON.parseObject(body);
		} catch (RuntimeException e) {
			throw new MessagingException(0, "数据解析失败");
		}
		// resultCode must be the string "0"; a null answer or any other code throws type 0, with
		// the server's resultInfo as the message when there is an answer.
		if (answer == null || !"0".equals(answer.getString("resultCode"))) {
			throw new MessagingException(0, answer == null ? "数据解析失败" : answer.getString("resultInfo"));
		}
		// The answer is returned whole, so callers can take only the info field or map every
		// field, resultCode and resultInfo included.
		return answer;
	}

	/**
	 * Puts personId and sessionId in front of the caller's pairs and posts them; e.g. session(p,
	 * "7", "s", "text", "hi") posts personId=7, sessionId=s and text=hi after the fixed fields.
	 */
	private JSONObject session(String path, String userId, String sessionId, Object... params) throws MessagingException {
		// Four slots hold the two extra pairs, and the caller's pairs are copied after them
		// unchanged.
		Object[] all = new Object[params.length + 4];
		all[0] = "personId";
		all[1] = userId;
		all[2] = "sessionId";
		all[3] = sessionId;
		System.arraycopy(params, 0, all, 4, params.length);
		return post(path, all);
	}

	/**
	 * Maps every field of the answer onto a DTO that extends IcdType; list answers use this
	 * because their info and pageInfo sit side by side.
	 */
	private static <T extends IcdType> T whole(JSONObject answer, Class<T> type) {
		return answer.toJavaObject(type);
	}

	public User login(String loginId, String psw) throws MessagingException {
		// No session pair is sent, and only the info object of the answer becomes the User.
		return post("/app/login.json", "loginId", loginId, "psw", psw).getObject("info", User.class);
	}

	public VerifyCodeInfoDTO mobileVerifyCode(String mobile) throws MessagingException {
		return post("/app/mobileVerifyCode.json", "mobile", mobile).getObject("info", VerifyCodeInfoDTO.class);
	}

	public void resetPwd(String psw, String mobile, String code) throws MessagingException {
		// Void calls take nothing from the answer: success means post returned without an
		// exception.
		post("/app/resetPwd.json", "psw", psw, "mobile", mobile, "code", code);
	}

	public void newPwd(String userId, String sessionId, String oldPsw, String newPsw) throws MessagingException {
		session("/app/newPwd.json", userId, sessionId, "oldPsw", oldPsw, "newPsw", newPsw);
	}

	public void updLoginId(String userId, String sessionId, String loginId) throws MessagingException {
		session("/app/updLoginId.json", userId, sessionId, "loginId", loginId);
	}

	public void updPhone(String userId, String sessionId, String mobile, String code) throws MessagingException {
		session("/app/updPhone.json", userId, sessionId, "mobile", mobile, "code", code);
	}

	public RetrivePsnInfoInfoDTO retrivePsnInfo(String userId, String sessionId) throws MessagingException {
		return session("/app/retrivePsnInfo.json", userId, sessionId).getObject("info", RetrivePsnInfoInfoDTO.class);
	}

	public void infoSave(String userId, String sessionId, String name, int sex, String email, String weixin) throws MessagingException {
		// sex goes as the decimal text of an int; a null name, email or weixin is left out of the
		// form.
		session("/app/infoSave.json", userId, sessionId, "name", name, "sex", sex, "email", email, "weixin", weixin);
	}

	public void suggest(String userId, String sessionId, String text) throws MessagingException {
		session("/app/suggest.json", userId, sessionId, "text", text);
	}

	public TopicMyIndexInfoDTO topicMyIndex(String userId, String sessionId) throws MessagingException {
		return session("/topic/myIndex.json", userId, sessionId).getObject("info", TopicMyIndexInfoDTO.class);
	}

	public TopicListMsgDTO topicList(String userId, String sessionId, String page, String size, String catalogId) throws MessagingException {
		// whole keeps pageInfo beside the rows, so callers get totalPage with each page; page and
		// size travel as the text they are given.
		return whole(session("/topic/list.json", userId, sessionId, "page", page, "size", size, "catalogId", catalogId), TopicListMsgDTO.class);
	}

	public TopicListMsgDTO topicColList(String userId, String sessionId, String page, String size) throws MessagingException {
		return whole(session("/topic/colList.json", userId, sessionId, "page", page, "size", size), TopicListMsgDTO.class);
	}

	/**
	 * Creates a topic, or updates the one with topicId; status "1" sends, "0" keeps a draft, "3"
	 * sends at a set time; a null classId lets the whole platform see it.
	 */
	public void topicCreate(String userId, String sessionId, String catalogId, String title, String text,
			boolean whetherDiscuss, boolean whetherShare, JSONArray imageIds, String status, String classId,
			String topicId) throws MessagingException {
		// imageIds must not be null, because toJSONString is called on it; an empty array goes as
		// "[]". Booleans go as "true" or "false", and a null classId or topicId is not sent at
		// all.
		session("/topic/create.json", userId, sessionId, "catalogId", catalogId, "title", title, "text", text,
				"whetherDiscuss", whetherDiscuss, "whetherShare", whetherShare, "imageIds", imageIds.toJSONString(),
				"status", status, "classId", classId, "topicId", topicId);
	}

	public TopicThreadListInfoDTO topicDetail(String userId, String sessionId, String topicId) throws MessagingException {
		return session("/topic/detail.json", userId, sessionId, "topicId", topicId).getObject("info", TopicThreadListInfoDTO.class);
	}

	/**
	 * Who a topic can be shown to: the teacher's classes.
	 */
	public List<StuGroupResultDTO> stuGroupList(String userId, String sessionId) throws MessagingException {
		// Here info is a JSON array, read as a list of StuGroupResultDTO rather than as one
		// object.
		return session("/topic/stuGroupList.json", userId, sessionId).getJSONArray("info").toJavaList(StuGroupResultDTO.class);
	}

	public DynamicListMsgDTO dynamicList(String userId, String sessionId, JSONArray types, String onlySelf, int page, String size) throws MessagingException {
		// types goes as its JSON text; page is an int and size a String, and post turns both into
		// plain text.
		return whole(session("/dynamic/list.json", userId, sessionId, "types", types.toJSONString(), "onlySelf", onlySelf,
				"page", page, "size", size), DynamicListMsgDTO.class);
	}

	/**
	 * Sets (collect true) or clears the user's collect of a message.
	 */
	public void dynamicPart(String userId, String sessionId, String id, String studentId, boolean collect) throws MessagingException {
		// collect goes as "true" to set the collect or as "false" to clear it.
		session("/dynamic/part.json", userId, sessionId, "id", id, "studentId", studentId, "collect", collect);
	}

	public DynamicListInfoDTO dynamicDetail(String userId, String sessionId, String id, String studentId) throws MessagingException {
		return session("/dynamic/detail.json", userId, sessionId, "id", id, "studentId", studentId).getObject("info", DynamicListInfoDTO.class);
	}

	/**
	 * The user's sent (0), collected (1) or draft (2) messages.
	 */
	public DynamicListMsgDTO dynamicSCUList(int type, String userId, String sessionId, int page, int size) throws MessagingException {
		// Unlike the other list calls, type comes before the session pair in the parameter list.
		return whole(session("/dynamic/scuList.json", userId, sessionId, "type", type, "page", page, "size", size), DynamicListMsgDTO.class);
	}

	/**
	 * Deletes one of the user's drafts.
	 */
	public void dynamicClose(String userId, String sessionId, String id) throws MessagingException {
		session("/dynamic/close.json", userId, sessionId, "id", id);
	}

	public DynamicReplyListMsgDTO dynamicReplyList(String userId, String sessionId, String id, int page, int size) throws MessagingException {
		return whole(session("/dynamic/replyList.json", userId, sessionId, "id", id, "page", page, "size", size), DynamicReplyListMsgDTO.class);
	}

	/**
	 * Replies to a message, or to one of its replies when parentId is not null.
	 */
	public void dynamicReply(String userId, String sessionId, String id, String text, String parentId) throws MessagingException {
		// A null parentId drops the field, which makes a reply to the message itself.
		session("/dynamic/reply.json", userId, sessionId, "id", id, "text", text, "parentId", parentId);
	}

	/**
	 * Votes for (support true) or against a vote message, with a remark that may be empty.
	 */
	public void vote(String userId, String sessionId, String id, String studentId, boolean support, String remark) throws MessagingException {
		// A null remark is left out of the form, while an empty one is sent as an empty value.
		session("/dynamic/vote.json", userId, sessionId, "id", id, "studentId", studentId, "support", support, "remark", remark);
	}

	public VoteRemarkListMsgDTO voteRemarkList(String userId, String sessionId, String id, String page, String size) throws MessagingException {
		return whole(session("/dynamic/voteRemarkList.json", userId, sessionId, "id", id, "page", page, "size", size), VoteRemarkListMsgDTO.class);
	}

	public StudentNextNOMsgDTO studentNextStudentNO(String classId) throws MessagingException {
		// Posted through post, not session, so no personId or sessionId is sent; the whole answer
		// is mapped so that info carries the number.
		return whole(post("/student/nextStudentNO.json", "classId", classId), StudentNextNOMsgDTO.class);
	}

	public StudentDetailInfoDTO getStudentDetail(String userId, String sessionId, String studentId) throws MessagingException {
		return session("/student/detail.json", userId, sessionId, "studentId", studentId).getObject("info", StudentDetailInfoDTO.class);
	}

	/**
	 * Adds a student to the class with the relatives' contacts (each operType 1).
	 */
	public void addStudent(boolean byTeacher, String userId, String sessionId, String name, String rollId,
			String birthday, String classId, String sex, JSONArray guarContact) throws MessagingException {
		// rollId is sent under the name studentRollId; guarContact must not be null and goes as
		// JSON text.
		session("/student/add.json", userId, sessionId, "byTeacher", byTeacher, "name", name, "studentRollId", rollId,
				"birthday", birthday, "classId", classId, "sex", sex, "guarContact", guarContact.toJSONString());
	}

	/**
	 * Saves a student; each contact's operType says add (1), edit (2) or delete (3).
	 */
	public void saveStudent(String userId, String sessionId, String studentId, String name, String rollId,
			String birthday, String classId, String sex, JSONArray guarContact) throws MessagingException {
		// Sends the same fields as addStudent, with studentId added to name the student and
		// without byTeacher.
		session("/student/save.json", userId, sessionId, "studentId", studentId, "name", name, "studentRollId", rollId,
				"birthday", birthday, "classId", classId, "sex", sex, "guarContact", guarContact.toJSONString());
	}
}
