/*
 * Stand-in for the app's server (not available here): a small HTTP server on this machine, with
 * the JDK's HttpServer and fastjson, that answers the app's calls for real from data it keeps in
 * memory. It starts from a seed file (stubs/seed.json: accounts, classes with students, messages,
 * topics, replies, votes, collects) and keeps everything it is told after that. Verification codes
 * are printed on its console, as the SMS gateway's stand-in. Pictures are generated from the
 * seed's colours or uploaded, and served scaled to the width asked.
 *
 * Run alone: java -cp <classes>:<fastjson> stubserver.StubServer [seed.json] [port]
 */
package stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import javax.imageio.ImageIO;

public class StubServer {

	public static final int PORT = 18080;
	private static StubServer running;

	private final HttpServer http;
	private final String seedPath;
	private JSONObject db;
	private final Map<String, byte[]> images = new HashMap<>();
	private final Map<String, String> sessions = new HashMap<>();
	private final Map<String, String> codes = new HashMap<>();
	private final List<String> suggestions = new ArrayList<>();
	private final Random random = new Random();
	private int nextId = 1000;

	private static class Fail extends Exception {
		Fail(String message) {
			super(message);
		}
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 1 ? Integer.parseInt(args[1]) : PORT;
		start(args.length > 0 ? args[0] : "stubs/seed.json", port);
		System.out.println("server stand-in listening on http://localhost:" + port);
	}

	/**
	 * Starts the server once in this process, or resets the running one to the seed.
	 */
	public static synchronized StubServer start(String seedPath, int port) throws IOException {
		if (running == null) {
			running = new StubServer(seedPath, port);
		} else {
			running.load();
		}
		return running;
	}

	private StubServer(String seedPath, int port) throws IOException {
		this.seedPath = seedPath;
		load();
		http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		http.createContext("/", this::handle);
		http.start();
	}

	private synchronized void load() throws IOException {
		db = JSON.parseObject(new String(Files.readAllBytes(Paths.get(seedPath)), StandardCharsets.UTF_8));
		images.clear();
		sessions.clear();
		codes.clear();
		suggestions.clear();
		JSONObject colours = db.getJSONObject("images");
		for (String id : colours.keySet()) {
			BufferedImage img = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = img.createGraphics();
			g.setColor(Color.decode(colours.getString(id)));
			g.fillRect(0, 0, 320, 240);
			g.dispose();
			images.put(id, png(img));
		}
	}

	/** The feedback texts received so far. */
	public synchronized List<String> getSuggestions() {
		return new ArrayList<>(suggestions);
	}

	/** The data as it stands: users, classes, students, dynamics, replies, votes, collects. */
	public synchronized JSONObject getData() {
		return db;
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		try {
			if (path.startsWith("/dynamic/img/")) {
				serveImage(ex, query(ex.getRequestURI().getRawQuery()));
			} else if (path.startsWith("/sp/dynamic/detail.htm")) {
				serveSharePage(ex, query(ex.getRequestURI().getRawQuery()));
			} else {
				byte[] body = ex.getRequestBody().readAllBytes();
				String type = ex.getRequestHeaders().getFirst("Content-Type");
				Map<String, Object> form = type != null && type.startsWith("multipart/") ? multipart(body, type)
						: new HashMap<>(query(new String(body, StandardCharsets.ISO_8859_1)));
				JSONObject answer;
				synchronized (this) {
					answer = answer(path, form);
				}
				send(ex, 200, "application/json;charset=utf-8", answer.toJSONString().getBytes(StandardCharsets.UTF_8));
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private JSONObject answer(String path, Map<String, Object> form) {
		JSONObject answer = new JSONObject();
		answer.put("resultCode", "0");
		answer.put("resultInfo", "成功");
		try {
			Object info = call(path, form, answer);
			answer.put("info", info);
		} catch (Fail f) {
			answer.put("resultCode", "1");
			answer.put("resultInfo", f.getMessage());
		}
		return answer;
	}

	private Object call(String path, Map<String, Object> f, JSONObject answer) throws Fail {
		switch (path) {
		case "/app/login.json":
			return login(s(f, "loginId"), s(f, "psw"));
		case "/app/mobileVerifyCode.json":
			return verifyCode(s(f, "mobile"));
		case "/app/resetPwd.json":
			return resetPwd(s(f, "psw"), s(f, "mobile"), s(f, "code"));
		case "/student/nextStudentNO.json":
			return nextStudentNO(s(f, "classId"));
		}
		JSONObject user = sessionUser(f);
		String me = user.getString("id");
		switch (path) {
		case "/app/newPwd.json":
			if (!user.getString("psw").equals(s(f, "oldPsw"))) {
				throw new Fail("原始密码错误");
			}
			user.put("psw", s(f, "newPsw"));
			return null;
		case "/app/updLoginId.json":
			if (find("users", "loginId", s(f, "loginId")) != null) {
				throw new Fail("该登录名已被使用");
			}
			user.put("loginId", s(f, "loginId"));
			return null;
		case "/app/updPhone.json":
			checkCode(s(f, "mobile"), s(f, "code"));
			JSONObject owner = find("users", "mobile", s(f, "mobile"));
			if (owner != null && owner != user) {
				throw new Fail("该手机号码已被使用");
			}
			codes.remove(s(f, "mobile"));
			user.put("mobile", s(f, "mobile"));
			return null;
		case "/app/retrivePsnInfo.json":
			return profile(user);
		case "/app/infoSave.json":
			user.put("name", s(f, "name"));
			user.put("sex", "1".equals(s(f, "sex")) ? "男" : "女");
			user.put("email", s(f, "email"));
			user.put("weixin", s(f, "weixin"));
			return null;
		case "/app/suggest.json":
			suggestions.add(s(f, "text"));
			System.out.println("[server stand-in] feedback from " + me + ": " + s(f, "text"));
			return null;
		case "/img/headImg/upload.json":
			user.put("imgPath", storeImage(f));
			return user.getString("imgPath");
		case "/img/teacherCert/upload.json":
			user.put("certificate", storeImage(f));
			return user.getString("certificate");
		case "/img/upload/TopicImg.json":
			JSONObject guid = new JSONObject();
			guid.put("guid", storeImage(f));
			return guid;
		case "/topic/myIndex.json":
			JSONObject counts = new JSONObject();
			counts.put("myTopic", String.valueOf(topics(me, "0").size()));
			counts.put("myCollect", String.valueOf(collectedTopics(me).size()));
			return counts;
		case "/topic/list.json":
			return page(answer, topicRows(topics(me, s(f, "catalogId"))), f);
		case "/topic/colList.json":
			return page(answer, topicRows(collectedTopics(me)), f);
		case "/topic/create.json":
			return createTopic(user, f);
		case "/topic/detail.json":
			JSONObject topic = dynamic(s(f, "topicId"));
			JSONObject detail = new JSONObject();
			for (String key : new String[] { "title", "text", "images", "personName", "sentTime" }) {
				detail.put(key, topic.get(key));
			}
			return detail;
		case "/topic/stuGroupList.json":
			JSONArray groups = new JSONArray();
			for (JSONObject c : all("classes")) {
				if (me.equals(c.getString("teacherId"))) {
					groups.add(c);
				}
			}
			return groups;
		case "/dynamic/list.json":
			JSONArray types = JSON.parseArray(s(f, "types"));
			List<JSONObject> list = new ArrayList<>();
			for (JSONObject d : newestFirst()) {
				if (!"Draft".equals(d.getString("status")) && types.contains(d.getString("type"))) {
					list.add(d);
				}
			}
			return page(answer, rows(list, me), f);
		case "/dynamic/scuList.json":
			String kind = s(f, "type");
			List<JSONObject> own = new ArrayList<>();
			for (JSONObject d : newestFirst()) {
				boolean draft = "Draft".equals(d.getString("status"));
				boolean mine = me.equals(d.getString("senderId"));
				if ("0".equals(kind) ? mine && !draft : "1".equals(kind) ? collected(me, d) : mine && draft) {
					own.add(d);
				}
			}
			return page(answer, rows(own, me), f);
		case "/dynamic/part.json":
			dynamic(s(f, "id"));
			JSONArray collects = db.getJSONArray("collects");
			collects.removeIf(c -> me.equals(((JSONObject) c).getString("personId")) && s(f, "id").equals(((JSONObject) c).getString("dynamicId")));
			if ("true".equals(s(f, "collect"))) {
				JSONObject c = new JSONObject();
				c.put("personId", me);
				c.put("dynamicId", s(f, "id"));
				collects.add(c);
			}
			return null;
		case "/dynamic/detail.json":
			return row(dynamic(s(f, "id")), me);
		case "/dynamic/close.json":
			JSONObject draft = dynamic(s(f, "id"));
			if (!me.equals(draft.getString("senderId")) || !"Draft".equals(draft.getString("status"))) {
				throw new Fail("只能删除自己的草稿");
			}
			db.getJSONArray("dynamics").remove(draft);
			return null;
		case "/dynamic/replyList.json":
			dynamic(s(f, "id"));
			List<JSONObject> replies = new ArrayList<>();
			for (JSONObject r : all("replies")) {
				if (s(f, "id").equals(r.getString("dynamicId"))) {
					replies.add(0, replyRow(r));
				}
			}
			return page(answer, replies, f);
		case "/dynamic/reply.json":
			dynamic(s(f, "id"));
			JSONObject reply = new JSONObject();
			reply.put("id", "r" + (++nextId));
			reply.put("dynamicId", s(f, "id"));
			reply.put("personId", me);
			reply.put("callName", user.getString("name"));
			reply.put("text", s(f, "text"));
			reply.put("parentId", s(f, "parentId"));
			reply.put("sysDatetime", now());
			db.getJSONArray("replies").add(reply);
			return null;
		case "/dynamic/vote.json":
			JSONObject vote = dynamic(s(f, "id"));
			if (!"Vote".equals(vote.getString("type")) || !"Sent".equals(vote.getString("status"))) {
				throw new Fail("投票已截止");
			}
			if (voted(me, vote)) {
				throw new Fail("您已经投过票了");
			}
			JSONObject v = new JSONObject();
			v.put("dynamicId", s(f, "id"));
			v.put("personId", me);
			v.put("support", "true".equals(s(f, "support")));
			v.put("remark", s(f, "remark"));
			db.getJSONArray("votes").add(v);
			return null;
		case "/dynamic/voteRemarkList.json":
			List<JSONObject> remarks = new ArrayList<>();
			for (JSONObject r : all("votes")) {
				if (s(f, "id").equals(r.getString("dynamicId"))) {
					JSONObject remark = new JSONObject();
					remark.put("remark", r.getString("remark"));
					remarks.add(remark);
				}
			}
			return page(answer, remarks, f);
		case "/student/detail.json":
			return student(s(f, "studentId"));
		case "/student/add.json":
			return addStudent(f);
		case "/student/save.json":
			return saveStudent(f);
		}
		throw new Fail("未知的请求：" + path);
	}

	// ---- accounts

	private JSONObject login(String loginId, String psw) throws Fail {
		for (JSONObject u : all("users")) {
			if ((loginId.equals(u.getString("loginId")) || loginId.equals(u.getString("mobile"))) && u.getString("psw").equals(psw)) {
				String session = UUID.randomUUID().toString();
				sessions.put(u.getString("id"), session);
				JSONObject info = profile(u);
				info.put("id", u.getString("id"));
				info.put("sessionId", session);
				return info;
			}
		}
		throw new Fail("登录名或密码错误");
	}

	private JSONObject verifyCode(String mobile) throws Fail {
		if (mobile == null || !mobile.matches("1\\d{10}")) {
			throw new Fail("手机号码格式不正确");
		}
		String code = String.format("%06d", random.nextInt(1000000));
		codes.put(mobile, code);
		System.out.println("[server stand-in] verification code for " + mobile + ": " + code);
		JSONObject info = new JSONObject();
		info.put("mobile", mobile);
		return info;
	}

	/** Fails unless code is the one last sent to the mobile. */
	private void checkCode(String mobile, String code) throws Fail {
		if (code == null || !code.equals(codes.get(mobile))) {
			throw new Fail("验证码错误");
		}
	}

	private Object resetPwd(String psw, String mobile, String code) throws Fail {
		checkCode(mobile, code);
		JSONObject user = find("users", "mobile", mobile);
		if (user == null) {
			throw new Fail("该手机号码未注册");
		}
		codes.remove(mobile);
		user.put("psw", psw);
		return null;
	}

	private JSONObject sessionUser(Map<String, Object> f) throws Fail {
		String id = s(f, "personId");
		if (id == null || !sessions.containsKey(id) || !sessions.get(id).equals(s(f, "sessionId"))) {
			throw new Fail("登录已失效，请重新登录");
		}
		return find("users", "id", id);
	}

	private static JSONObject profile(JSONObject user) {
		JSONObject info = new JSONObject();
		for (String key : new String[] { "loginId", "name", "mobile", "sex", "email", "weixin", "imgPath", "accountStatus", "brief", "certificate", "cityId" }) {
			info.put(key, user.get(key));
		}
		return info;
	}

	// ---- messages and topics

	private List<JSONObject> newestFirst() {
		List<JSONObject> list = all("dynamics");
		list.sort((a, b) -> b.getString("sentTime").compareTo(a.getString("sentTime")));
		return list;
	}

	private JSONObject dynamic(String id) throws Fail {
		JSONObject d = find("dynamics", "id", id);
		if (d == null) {
			throw new Fail("该消息不存在");
		}
		return d;
	}

	private boolean collected(String me, JSONObject d) {
		for (JSONObject c : all("collects")) {
			if (me.equals(c.getString("personId")) && d.getString("id").equals(c.getString("dynamicId"))) {
				return true;
			}
		}
		return false;
	}

	private boolean voted(String me, JSONObject d) {
		for (JSONObject v : all("votes")) {
			if (me.equals(v.getString("personId")) && d.getString("id").equals(v.getString("dynamicId"))) {
				return true;
			}
		}
		return false;
	}

	private JSONObject row(JSONObject d, String me) {
		JSONObject row = (JSONObject) d.clone();
		row.put("collect", collected(me, d));
		row.put("voted", voted(me, d));
		JSONObject sender = find("users", "id", d.getString("senderId"));
		row.put("imgPath", sender == null ? "" : sender.getString("imgPath"));
		if ("Vote".equals(d.getString("type"))) {
			int support = 0, oppose = 0;
			for (JSONObject v : all("votes")) {
				if (d.getString("id").equals(v.getString("dynamicId"))) {
					if (v.getBooleanValue("support")) {
						support++;
					} else {
						oppose++;
					}
				}
			}
			row.put("supportCount", String.valueOf(support));
			row.put("opposeCount", String.valueOf(oppose));
		}
		return row;
	}

	private List<JSONObject> rows(List<JSONObject> list, String me) {
		List<JSONObject> rows = new ArrayList<>();
		for (JSONObject d : list) {
			rows.add(row(d, me));
		}
		return rows;
	}

	/** Own topics for catalog "0" (drafts left out), else the catalog's sent topics. */
	private List<JSONObject> topics(String me, String catalogId) {
		List<JSONObject> list = new ArrayList<>();
		for (JSONObject d : newestFirst()) {
			if ("Topic".equals(d.getString("type")) && !"Draft".equals(d.getString("status"))
					&& ("0".equals(catalogId) ? me.equals(d.getString("senderId")) : catalogId.equals(d.getString("catalogId")))) {
				list.add(d);
			}
		}
		return list;
	}

	private List<JSONObject> collectedTopics(String me) {
		List<JSONObject> list = new ArrayList<>();
		for (JSONObject d : newestFirst()) {
			if ("Topic".equals(d.getString("type")) && collected(me, d)) {
				list.add(d);
			}
		}
		return list;
	}

	private List<JSONObject> topicRows(List<JSONObject> topics) {
		List<JSONObject> rows = new ArrayList<>();
		for (JSONObject d : topics) {
			Set<String> people = new HashSet<>();
			for (JSONObject r : all("replies")) {
				if (d.getString("id").equals(r.getString("dynamicId"))) {
					people.add(r.getString("personId"));
				}
			}
			JSONObject row = new JSONObject();
			row.put("id", d.getString("id"));
			row.put("title", d.getString("title"));
			row.put("text", d.getString("text"));
			row.put("images", d.get("images"));
			row.put("partCount", String.valueOf(people.size()));
			rows.add(row);
		}
		return rows;
	}

	private Object createTopic(JSONObject user, Map<String, Object> f) throws Fail {
		JSONObject topic;
		if (s(f, "topicId") != null) {
			topic = dynamic(s(f, "topicId"));
			if (!user.getString("id").equals(topic.getString("senderId"))) {
				throw new Fail("只能修改自己的话题");
			}
		} else {
			topic = new JSONObject();
			topic.put("id", String.valueOf(++nextId));
			topic.put("type", "Topic");
			topic.put("senderId", user.getString("id"));
			topic.put("clazzName", "");
			db.getJSONArray("dynamics").add(topic);
		}
		String classId = s(f, "classId");
		JSONObject clazz = classId == null ? null : find("classes", "classId", classId);
		String status = s(f, "status");
		topic.put("personName", user.getString("name"));
		topic.put("catalogId", s(f, "catalogId"));
		topic.put("title", s(f, "title"));
		topic.put("text", s(f, "text"));
		topic.put("images", JSON.parseArray(s(f, "imageIds")));
		topic.put("whetherDiscuss", "true".equals(s(f, "whetherDiscuss")));
		topic.put("classId", classId);
		topic.put("recipients", clazz == null ? "" : clazz.getString("className"));
		topic.put("status", "1".equals(status) ? "Sent" : "0".equals(status) ? "Draft" : "TimingSent");
		topic.put("sentTime", now());
		return null;
	}

	private JSONObject replyRow(JSONObject r) {
		JSONObject row = new JSONObject();
		row.put("id", r.getString("id"));
		row.put("callName", r.getString("callName"));
		row.put("text", r.getString("text"));
		row.put("sysDatetime", r.getString("sysDatetime"));
		JSONObject parent = r.getString("parentId") == null ? null : find("replies", "id", r.getString("parentId"));
		if (parent != null) {
			JSONObject p = new JSONObject();
			p.put("callName", parent.getString("callName"));
			p.put("text", parent.getString("text"));
			row.put("parentReply", p);
		}
		return row;
	}

	// ---- students

	private Object nextStudentNO(String classId) throws Fail {
		if (find("classes", "classId", classId) == null) {
			throw new Fail("班级不存在");
		}
		int max = 0;
		for (JSONObject st : all("students")) {
			if (classId.equals(st.getString("classId"))) {
				max = Math.max(max, Integer.parseInt(st.getString("studentRollId")));
			}
		}
		return String.valueOf(max + 1);
	}

	private JSONObject student(String id) throws Fail {
		JSONObject st = find("students", "id", id);
		if (st == null) {
			throw new Fail("学生不存在");
		}
		return st;
	}

	private void checkRollId(Map<String, Object> f, JSONObject self) throws Fail {
		for (JSONObject st : all("students")) {
			if (st != self && s(f, "classId").equals(st.getString("classId")) && s(f, "studentRollId").equals(st.getString("studentRollId"))) {
				throw new Fail("学号已存在");
			}
		}
	}

	private void fill(JSONObject st, Map<String, Object> f) {
		st.put("name", s(f, "name"));
		st.put("studentRollId", s(f, "studentRollId"));
		st.put("birthday", s(f, "birthday"));
		st.put("sex", Integer.parseInt(s(f, "sex")));
	}

	private JSONObject contact(JSONObject op) {
		JSONObject c = new JSONObject();
		c.put("id", String.valueOf(++nextId));
		c.put("type", op.getIntValue("type"));
		c.put("mobile", op.getString("mobile"));
		c.put("whetherBind", false);
		return c;
	}

	private Object addStudent(Map<String, Object> f) throws Fail {
		if (find("classes", "classId", s(f, "classId")) == null) {
			throw new Fail("班级不存在");
		}
		checkRollId(f, null);
		JSONObject st = new JSONObject();
		st.put("id", "s" + (++nextId));
		st.put("classId", s(f, "classId"));
		fill(st, f);
		JSONArray contacts = new JSONArray();
		for (Object o : JSON.parseArray(s(f, "guarContact"))) {
			contacts.add(contact((JSONObject) o));
		}
		st.put("guarContact", contacts);
		JSONObject myself = new JSONObject();
		myself.put("id", String.valueOf(++nextId));
		myself.put("type", 7);
		myself.put("mobile", "");
		myself.put("whetherBind", false);
		st.put("myself", myself);
		db.getJSONArray("students").add(st);
		return null;
	}

	private Object saveStudent(Map<String, Object> f) throws Fail {
		JSONObject st = student(s(f, "studentId"));
		checkRollId(f, st);
		fill(st, f);
		JSONArray contacts = st.getJSONArray("guarContact");
		for (Object o : JSON.parseArray(s(f, "guarContact"))) {
			JSONObject op = (JSONObject) o;
			int operType = op.getIntValue("operType");
			if (operType == 1) {
				contacts.add(contact(op));
				continue;
			}
			JSONObject target = null;
			for (Object c : contacts) {
				if (op.getString("id").equals(((JSONObject) c).getString("id"))) {
					target = (JSONObject) c;
				}
			}
			JSONObject myself = st.getJSONObject("myself");
			if (target == null && op.getString("id").equals(myself.getString("id"))) {
				target = myself;
			}
			if (target == null) {
				throw new Fail("联系人不存在");
			}
			if (operType == 3) {
				if (target.getBooleanValue("whetherBind")) {
					throw new Fail("已绑定的联系人不能删除");
				}
				if (target == myself) {
					myself.put("mobile", "");
				} else {
					contacts.remove(target);
				}
			} else {
				target.put("type", op.getIntValue("type"));
				target.put("mobile", op.getString("mobile"));
			}
		}
		return null;
	}

	// ---- pictures

	private String storeImage(Map<String, Object> f) throws Fail {
		if (!(f.get("file") instanceof byte[])) {
			throw new Fail("没有收到图片");
		}
		String guid = UUID.randomUUID().toString().replace("-", "");
		images.put(guid, (byte[]) f.get("file"));
		return guid;
	}

	private void serveImage(HttpExchange ex, Map<String, String> q) throws IOException {
		String id = q.containsKey("guid") ? q.get("guid") : q.containsKey("guidName") ? q.get("guidName") : q.get("imgId");
		byte[] bytes;
		synchronized (this) {
			bytes = id == null ? null : images.get(id);
		}
		if (bytes == null) {
			send(ex, 404, "text/plain", "no such picture".getBytes(StandardCharsets.UTF_8));
			return;
		}
		BufferedImage img = ImageIO.read(new ByteArrayInputStream(bytes));
		int width = q.containsKey("width") ? Integer.parseInt(q.get("width")) : 0;
		if (img != null && width > 0 && width < img.getWidth()) {
			int height = Math.max(1, img.getHeight() * width / img.getWidth());
			BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = scaled.createGraphics();
			g.drawImage(img, 0, 0, width, height, null);
			g.dispose();
			bytes = png(scaled);
		}
		send(ex, 200, "image/png", bytes);
	}

	private void serveSharePage(HttpExchange ex, Map<String, String> q) throws IOException {
		JSONObject d;
		synchronized (this) {
			d = find("dynamics", "id", q.get("infoId"));
		}
		if (d == null) {
			send(ex, 404, "text/plain", "no such message".getBytes(StandardCharsets.UTF_8));
			return;
		}
		String title = d.getString("title") != null ? d.getString("title") : d.getString("name");
		String html = "<html><head><meta charset=\"utf-8\"><title>" + escape(title) + "</title></head><body><h1>"
				+ escape(title) + "</h1><p>" + escape(d.getString("text")) + "</p></body></html>";
		send(ex, 200, "text/html;charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
	}

	private static String escape(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static byte[] png(BufferedImage img) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(img, "png", out);
			return out.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	// ---- plumbing

	private List<JSONObject> all(String table) {
		List<JSONObject> list = new ArrayList<>();
		for (Object o : db.getJSONArray(table)) {
			list.add((JSONObject) o);
		}
		return list;
	}

	private JSONObject find(String table, String key, String value) {
		for (JSONObject o : all(table)) {
			if (value != null && value.equals(o.getString(key))) {
				return o;
			}
		}
		return null;
	}

	private static List<JSONObject> page(JSONObject answer, List<JSONObject> rows, Map<String, Object> f) {
		int page = Integer.parseInt(s(f, "page"));
		int size = Integer.parseInt(s(f, "size"));
		JSONObject pageInfo = new JSONObject();
		pageInfo.put("totalPage", (rows.size() + size - 1) / size);
		answer.put("pageInfo", pageInfo);
		int from = Math.min((page - 1) * size, rows.size());
		return new ArrayList<>(rows.subList(from, Math.min(from + size, rows.size())));
	}

	private static String s(Map<String, Object> f, String key) {
		Object v = f.get(key);
		return v instanceof byte[] ? new String((byte[]) v, StandardCharsets.UTF_8) : (String) v;
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> map = new HashMap<>();
		if (raw == null || raw.isEmpty()) {
			return map;
		}
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return map;
	}

	/** Form fields as byte[] (files and texts alike), by part name. */
	private static Map<String, Object> multipart(byte[] body, String contentType) {
		Map<String, Object> parts = new HashMap<>();
		String b = contentType.substring(contentType.indexOf("boundary=") + 9).split(";")[0].replace("\"", "").trim();
		byte[] boundary = ("--" + b).getBytes(StandardCharsets.ISO_8859_1);
		int start = indexOf(body, boundary, 0);
		while (start >= 0) {
			int headersStart = start + boundary.length + 2;
			int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
			int next = indexOf(body, boundary, headersStart);
			if (headersEnd < 0 || next < 0) {
				break;
			}
			String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
			int nameAt = headers.indexOf("name=\"");
			if (nameAt >= 0) {
				String name = headers.substring(nameAt + 6, headers.indexOf('"', nameAt + 6));
				byte[] content = new byte[next - 2 - (headersEnd + 4)];
				System.arraycopy(body, headersEnd + 4, content, 0, content.length);
				parts.put(name, content);
			}
			start = next;
		}
		return parts;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer: for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
