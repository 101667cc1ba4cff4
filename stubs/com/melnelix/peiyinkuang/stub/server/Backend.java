// Stand-in backend's work: accounts and tokens, what the app sends kept in memory, lists/details/searches from that and the made-up seed.json, placeholder media.
package com.melnelix.peiyinkuang.stub.server;

import com.tencent.imsdk.v2.ImServerApi;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.imageio.ImageIO;

class Backend {

    /** One answer: status, message, data and, for lists, the paging fields beside data. */
    static class Answer {
        final String status;
        final String message;
        final Object data;
        final Map<String, Object> extra = new LinkedHashMap<>();

        Answer(String status, String message, Object data) {
            this.status = status;
            this.message = message;
            this.data = data;
        }

        static Answer ok(Object data) {
            return new Answer(BackendServer.SUCCESS_STATUS, "成功", data);
        }

        static Answer fail(String status, String message) {
            return new Answer(status, message, null);
        }

        Map<String, Object> toJson() {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("status", status);
            m.put("message", message);
            m.put("data", data);
            m.putAll(extra);
            return m;
        }
    }

    static class Media {
        final String type;
        final byte[] bytes;

        Media(String type, byte[] bytes) {
            this.type = type;
            this.bytes = bytes;
        }
    }

    /** What one request brings. */
    private class Req {
        final String route;
        final Map<String, Object> p;
        final Multipart.FilePart file;
        final Map<String, Object> user;

        Req(String route, Map<String, Object> p, Multipart.FilePart file, Map<String, Object> user) {
            this.route = route;
            this.p = p;
            this.file = file;
            this.user = user;
        }

        String s(String k) {
            Object v = p.get(k);
            if (v == null) {
                return "";
            }
            if (v instanceof Double && ((Double) v) == Math.rint((Double) v)) {
                return String.valueOf(((Double) v).longValue());
            }
            return String.valueOf(v);
        }

        int i(String k, int def) {
            try {
                return Integer.parseInt(s(k));
            } catch (NumberFormatException e) {
                return def;
            }
        }

        String uid() {
            return user == null ? "" : String.valueOf(user.get("userId"));
        }
    }

    private interface Route {
        Answer run(Req r);
    }

    private static final String SEED_PATH = "com/melnelix/peiyinkuang/stub/server/seed.json";
    private static final long DAY = 24L * 3600 * 1000;
    private static final int TOP_SPONSOR_PRICE = 10;

    private final SecureRandom random = new SecureRandom();
    private final Map<String, Route> routes = new HashMap<>();
    private final Set<String> needsUser = new HashSet<>();
    /** Every kind of thing kept: "video", "dub", "dubComment", "dynamic", "group", ... -> items. */
    private final Map<String, List<Map<String, Object>>> kinds = new HashMap<>();
    /** Relations user -> target, per name ("praise:dub", "collect:video", "follow", "member:group", ...). */
    private final Map<String, Set<String>> relations = new HashMap<>();
    private final Map<String, Map<String, Object>> usersById = new LinkedHashMap<>();
    /** Group muting ("userId|groupId" -> until, ms) and names in a group ("userId|groupId" -> name). */
    private final Map<String, Long> gagUntil = new HashMap<>();
    private final Map<String, String> groupUserNames = new HashMap<>();
    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, Map<String, Object>> settings = new HashMap<>();
    private final Map<String, String> smsCodes = new HashMap<>();
    /** When each blacklist entry was made ("black:user|userId|target" -> ms). */
    private final Map<String, Long> blacklistTimes = new HashMap<>();
    /** Courses held ("userId|courseId" -> until, ms). */
    private final Map<String, Long> courseUntil = new HashMap<>();
    /** Plays of a speaking sentence ("userId|statementId" -> count). */
    private final Map<String, Integer> speakPlays = new HashMap<>();
    /** The one generic store for paths with no route of their own: what each was sent, in order. */
    private final Map<String, List<Map<String, Object>>> generic = new HashMap<>();
    /** The items that came from seed.json (listed after what the app added). */
    private final Set<Map<String, Object>> seeded = Collections.newSetFromMap(new IdentityHashMap<>());
    private Map<String, Object> seedPages = new HashMap<>();
    private File seedDir;
    private String captcha;
    private long nextId = 1000;

    Backend() {
        loadSeed();
        defineRoutes();
    }

    synchronized String lastCaptcha() {
        return captcha;
    }

    synchronized String smsCode(String phone) {
        return smsCodes.get(phone);
    }

    /** An account as registration leaves it (for tests that begin behind the sign-up). */
    synchronized void addAccount(String phone, String password) {
        if (findUser(phone) == null) {
            Map<String, Object> u = newUser(phone, phone);
            if (phone.contains("@")) {
                u.put("email", phone);
                u.put("phone", "");
            }
            passwords.put(String.valueOf(u.get("userId")), BackendServer.md5Hex(password));
        }
    }

    /** The course held by the account until the time (epoch ms), as a purchase leaves it: set by tests only. */
    synchronized void grantCourse(String phone, String courseId, long until) {
        String uid = str(findUser(phone).get("userId"));
        relation("join:course").add(uid + "|" + courseId);
        courseUntil.put(uid + "|" + courseId, until);
    }

    // ---------------------------------------------------------------- requests

    synchronized Answer answer(String route, Map<String, Object> params, Multipart.FilePart file) {
        Map<String, Object> user = null;
        Object token = params.get("token");
        if (token != null && !String.valueOf(token).isEmpty()) {
            String uid = tokens.get(String.valueOf(token));
            if (uid == null || !usersById.containsKey(uid)) {
                return Answer.fail(BackendServer.PERMISSION_ERROR_STATUS, "登录已失效，请重新登录");
            }
            user = usersById.get(uid);
        }
        Req r = new Req(route, params, file, user);
        Route handler = routes.get(route);
        if (handler == null) {
            return genericAnswer(r);
        }
        if (user == null && needsUser.contains(route)) {
            return Answer.fail(BackendServer.PERMISSION_ERROR_STATUS, "请先登录");
        }
        return handler.run(r);
    }

    /** Paths without a route: what is sent to a path that changes something is kept; every answer is success with empty data. */
    private Answer genericAnswer(Req r) {
        String name = r.route.substring(r.route.lastIndexOf('/') + 1);
        if (!isRead(name)) {
            Map<String, Object> kept = clean(r.p);
            kept.put("userId", r.uid());
            generic.computeIfAbsent(r.route, k -> new ArrayList<>()).add(kept);
        }
        return Answer.ok(looksLikeList(name) ? new ArrayList<>() : new LinkedHashMap<>());
    }

    private static boolean isRead(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        return n.startsWith("select") || n.startsWith("get") || n.startsWith("search") || n.endsWith("list")
                || n.endsWith("info") || n.endsWith("detail") || n.equals("index");
    }

    private static boolean looksLikeList(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        return n.endsWith("list") || n.endsWith("lists") || n.startsWith("selectpage") || n.startsWith("search")
                || n.endsWith("s") && n.startsWith("select");
    }

    // ---------------------------------------------------------------- routes

    private void on(String route, Route r) {
        routes.put(route, r);
    }

    private void onUser(String route, Route r) {
        routes.put(route, r);
        needsUser.add(route);
    }

    private void defineRoutes() {
        // account
        on("userLogin/registerSmsSend", r -> {
            if (captcha == null || !captcha.equalsIgnoreCase(r.s("imageCode"))) {
                return Answer.fail(BackendServer.FAIL_STATUS, "图形验证码错误");
            }
            if (findUser(r.s("phone")) != null) {
                return Answer.fail(BackendServer.FAIL_STATUS, "该手机号已注册");
            }
            return sendSms(r.s("phone"));
        });
        on("userLogin/userSmsSend", r -> sendSms(r.s("phone").isEmpty() && r.user != null ? str(r.user.get("phone")) : r.s("phone")));
        on("userLogin/register", r -> {
            String phone = r.s("phone");
            if (phone.isEmpty() || r.s("password").isEmpty()) {
                return Answer.fail(BackendServer.FAIL_STATUS, "请填写手机号和密码");
            }
            String code = smsCodes.get(phone);
            if (code == null || !code.equals(r.s("vcode"))) {
                return Answer.fail(BackendServer.FAIL_STATUS, "验证码错误");
            }
            if (findUser(phone) != null) {
                return Answer.fail(BackendServer.FAIL_STATUS, "该手机号已注册");
            }
            smsCodes.remove(phone);
            Map<String, Object> u = newUser(phone, phone);
            passwords.put(String.valueOf(u.get("userId")), BackendServer.md5Hex(r.s("password")));
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("userId", u.get("userId"));
            return Answer.ok(data);
        });
        on("v1/quickLogin", r -> {
            Map<String, Object> u = findUser(r.s("userName"));
            String stored = u == null ? null : passwords.get(String.valueOf(u.get("userId")));
            if (stored == null || !stored.equalsIgnoreCase(r.s("password"))) {
                return Answer.fail(BackendServer.FAIL_STATUS, "用户名或密码错误");
            }
            String token = UUID.randomUUID().toString().replace("-", "");
            tokens.put(token, String.valueOf(u.get("userId")));
            return Answer.ok(loginData(u, token));
        });
        onUser("v1/quickLogin/checkToken", r -> Answer.ok(loginData(r.user, r.s("token"))));
        on("v1/quickLogin/wxLogin", r -> platformLogin(r, "wxOpenId", "openid", "nickname"));
        on("v1/quickLogin/sinaLogin", r -> platformLogin(r, "sinaId", "idstr", "screen_name"));
        on("userLogin/checkUserOnForgetPwd", r -> {
            Map<String, Object> u = findUser(r.s("phone"));
            if (u == null) {
                return Answer.fail(BackendServer.FAIL_STATUS, "该账号不存在");
            }
            Map<String, Object> data = publicUser(u);
            data.put("phone", u.get("phone"));
            data.put("email", u.get("email"));
            data.put("token", issueToken(u));
            return Answer.ok(data);
        });
        onUser("userLogin/forgetPwdValidCode", r -> {
            String code = smsCodes.get(String.valueOf(r.user.get("phone")));
            if (code == null || !code.equals(firstOf(r, "vcode", "code", "validCode"))) {
                return Answer.fail(BackendServer.FAIL_STATUS, "验证码错误");
            }
            return Answer.ok(new LinkedHashMap<>());
        });
        onUser("userLogin/setNewPassword", r -> {
            passwords.put(r.uid(), BackendServer.md5Hex(r.s("password")));
            return Answer.ok(new LinkedHashMap<>());
        });
        onUser("userLogin/changeUserPwd", r -> {
            String stored = passwords.get(r.uid());
            String old = r.s("oldPassword");
            if (stored == null || !(stored.equalsIgnoreCase(old) || stored.equalsIgnoreCase(BackendServer.md5Hex(old)))) {
                return Answer.fail(BackendServer.FAIL_STATUS, "原密码错误");
            }
            String nw = r.s("newPassword");
            passwords.put(r.uid(), nw.matches("[0-9a-fA-F]{32}") ? nw.toLowerCase(Locale.ROOT) : BackendServer.md5Hex(nw));
            return Answer.ok(new LinkedHashMap<>());
        });
        onUser("userLogin/bindPhone", r -> bindPhone(r));
        onUser("userLogin/saveUserPhone", r -> bindPhone(r));

        // user
        onUser("v1/user/selectUserRimData", r -> Answer.ok(ownRimData(r.user)));
        on("v1/user/userHome#plain", r -> {
            Map<String, Object> u = usersById.get(r.s("userId"));
            if (u == null) {
                return Answer.fail(BackendServer.NO_RESOURCE_STATUS, "该用户不存在");
            }
            Map<String, Object> data = publicUser(u);
            data.putAll(rimData(u));
            data.put("timbers", u.getOrDefault("timbers", new ArrayList<>()));
            data.put("isFollow", has("follow", r.uid(), r.s("userId")) ? 1 : 0);
            return Answer.ok(data);
        });
        onUser("v1/user/focus", r -> toggle(r, "follow", r.s("userId"), null, null, "follow"));
        // the home page (in place of the one above) reads isFollow as "0" = the viewer follows, "1" = not
        on("v1/user/userHome", r -> {
            Answer a = routes.get("v1/user/userHome#plain").run(r);
            if (a.data instanceof Map) {
                @SuppressWarnings("unchecked")
                Map<String, Object> m = (Map<String, Object>) a.data;
                m.put("isFollow", has("follow", r.uid(), r.s("userId")) ? "0" : "1");
            }
            return a;
        });
        on("v1/user/fansList", r -> {
            String uid = r.s("userId").isEmpty() ? r.uid() : r.s("userId");
            // type "0": the people uid follows; otherwise: uid's fans
            boolean following = "0".equals(r.s("type"));
            List<Map<String, Object>> out = new ArrayList<>();
            for (String rel : relation("follow")) {
                String[] ft = rel.split("\\|", 2);
                String other = following ? (ft[0].equals(uid) ? ft[1] : null) : (ft[1].equals(uid) ? ft[0] : null);
                if (other != null && usersById.containsKey(other)) {
                    Map<String, Object> m = publicUser(usersById.get(other));
                    m.put("isFollow", has("follow", r.uid(), other) ? 1 : 0);
                    out.add(m);
                }
            }
            return page(r, out);
        });
        onUser("v1/user/saveUserSimpleInfo", r -> updateUser(r, "userName", "signature", "sex", "email",
                "headPicture", "birthday", "areaName"));
        onUser("v1/user/saveUserBgImage", r -> {
            r.user.put("bgImage", r.file == null ? "" : storeUpload(r.file));
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("bgImage", r.user.get("bgImage"));
            // UserInformationCenterActivity reads the new background from "path"
            data.put("path", r.user.get("bgImage"));
            return Answer.ok(data);
        });
        onUser("v1/user/setHeadPortrait", r -> {
            if (r.file == null) {
                return Answer.fail(BackendServer.FAIL_STATUS, "没有收到文件");
            }
            r.user.put("headPicture", storeUpload(r.file));
            return Answer.ok(Collections.singletonMap("headPortrait", r.user.get("headPicture")));
        });
        onUser("v1/user/saveUserTimber", r -> saveTimbres(r));
        onUser("v1/user/addBlacklist", r -> blacklist(r, "black:user"));
        onUser("v1/user/rmBlacklist", r -> relate(r, "black:user", r.s("userId"), false));
        onUser("v1/user/blacklist", r -> page(r, blacklisted(r, "black:user")));
        onUser("v1/dynamic/addBlacklist", r -> blacklist(r, "black:dynamic"));
        onUser("v1/dynamic/rmBlacklist", r -> relate(r, "black:dynamic", r.s("userId"), false));
        onUser("v1/dynamic/selectUserBlacklist", r -> page(r, blacklisted(r, "black:dynamic")));

        // settings
        onUser("v1/setting/hideVisitorSwitch", r -> Answer.ok(new LinkedHashMap<>(userSettings(r.uid()))));
        onUser("v1/setting/setUserCommentPermit", this::settingSave);
        // being invited to comment (a star's switch, its own state; "0": on until changed): each save turns it over
        onUser("v1/setting/inviteCommentSwitch", r -> Answer.ok(Collections.singletonMap("switchStatus",
                userSettings(r.uid()).getOrDefault("inviteSwitchStatus", "0"))));
        onUser("v1/setting/saveInviteCommentSwitch", r -> {
            userSettings(r.uid()).put("inviteSwitchStatus", "0".equals(userSettings(r.uid()).getOrDefault("inviteSwitchStatus", "0")) ? "1" : "0");
            return routes.get("v1/setting/inviteCommentSwitch").run(r);
        });
        // personal centre: who may comment (0 = everyone until set), stealth access (action 1 asks, action 0 saves
        // "status" as the switch state the app reads back in "switchStatus"), the bound phone check, closing the account
        onUser("v1/setting/selectUserCommentPermit", r -> {
            Map<String, Object> m = new LinkedHashMap<>(userSettings(r.uid()));
            m.putIfAbsent("permitIden", 0);
            return Answer.ok(m);
        });
        onUser("v1/setting/saveHideVisitorSwitch", r -> {
            if ("1".equals(r.s("action"))) {
                return Answer.ok(Collections.singletonMap("content", "设置隐身访问需要消耗一定的积分，是否继续？"));
            }
            userSettings(r.uid()).put("switchStatus", r.s("status"));
            return Answer.ok(new LinkedHashMap<>(userSettings(r.uid())));
        });
        onUser("v1/user/selectUserLevel", r -> {
            // the privileges of the levels ("isQualified" "0": unlocked) and what the next level needs beside them
            Map<String, Object> recommend = new LinkedHashMap<>();
            recommend.put("permitName", "高手作品推荐");
            recommend.put("permitDesc", "推荐高手的配音作品");
            recommend.put("isQualified", "0");
            recommend.put("targetAction", "dub_recommend_list");
            Map<String, Object> group = new LinkedHashMap<>();
            group.put("permitName", "创建群组");
            group.put("permitDesc", "达到10级可创建群组");
            group.put("isQualified", num(r.user.get("userLevel")) >= 10 ? "0" : "1");
            group.put("targetAction", "create_group");
            Map<String, Object> superior = new LinkedHashMap<>();
            superior.put("permitName", "大神推荐");
            superior.put("permitDesc", "达到15级可向大神推荐用户");
            superior.put("isQualified", num(r.user.get("userLevel")) >= 15 ? "0" : "1");
            superior.put("targetAction", "superior_recommend_list");
            Answer a = Answer.ok(new ArrayList<>(Arrays.asList(recommend, group, superior)));
            a.extra.put("dubCount", 10);
            a.extra.put("dubPraise", 50);
            return a;
        });
        onUser("userLogin/validUserPhone", r -> r.s("phone").equals(String.valueOf(r.user.get("phone")))
                ? Answer.ok(new LinkedHashMap<>()) : Answer.fail(BackendServer.FAIL_STATUS, "手机号码与绑定的不一致"));
        onUser("v1/user/beforeCancelUser", r -> {
            Map<String, Object> s = userSettings(r.uid());
            Map<String, Object> m = new LinkedHashMap<>();
            if (s.containsKey("cancelLogId")) {
                m.put("auditStatus", "1");
                m.put("logId", s.get("cancelLogId"));
                m.put("createTime", s.get("cancelTime"));
            } else {
                m.put("cancelText", "注销后帐号的全部数据将无法恢复，确定要注销吗？");
            }
            return Answer.ok(m);
        });
        onUser("v1/user/cancelUser", r -> {
            String stored = passwords.get(r.uid());
            if (stored == null || !stored.equalsIgnoreCase(r.s("password"))) {
                return Answer.fail(BackendServer.FAIL_STATUS, "密码错误");
            }
            userSettings(r.uid()).put("cancelLogId", String.valueOf(nextId++));
            userSettings(r.uid()).put("cancelTime", System.currentTimeMillis());
            return Answer.ok(new LinkedHashMap<>());
        });
        onUser("v1/user/recallCancelUser", r -> {
            if (userSettings(r.uid()).remove("cancelLogId") == null) {
                return Answer.fail(BackendServer.FAIL_STATUS, "没有注销申请");
            }
            return Answer.ok(new LinkedHashMap<>());
        });

        // uploads sent with the request
        onUser("apiFileUpload/signUploadResultPath", r -> {
            if (r.file == null) {
                return Answer.fail(BackendServer.FAIL_STATUS, "没有收到文件");
            }
            String path = storeUpload(r.file);
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("path", path);
            data.put("filePath", path);
            return Answer.ok(data);
        });

        // videos (materials to dub), albums, dub types
        on("v1/vshow/index", r -> {
            Map<String, Object> data = new LinkedHashMap<>(seedPage("v1/vshow/index"));
            data.put("videos", firstN(items("video"), 10));
            data.put("dubs", firstN(newestFirst(items("dub")), 10));
            // the dubbing home's rows (one per dub type, its newest videos) and its banners
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Map<String, Object> type : items("dubType")) {
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("id", type.get("typeId"));
                row.put("name", type.get("typeName"));
                row.put("search", "video");
                row.put("value", firstN(filter(items("video"), "typeId", str(type.get("typeId"))), 4));
                rows.add(row);
            }
            data.put("typeItemList", rows);
            data.put("focusList", items("banner"));
            return Answer.ok(data);
        });
        // the video detail screen reads every field as text; collectId "-1" =
        // not collected; "sales" its rank of dubs
        on("v1/vshow/selectVideoById", r -> {
            Map<String, Object> video = find("video", "videoId", r.s("videoId"));
            if (video == null) {
                return Answer.fail(BackendServer.NO_RESOURCE_STATUS, "内容不存在");
            }
            Map<String, Object> m = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : video.entrySet()) {
                m.put(e.getKey(), e.getValue() instanceof List || e.getValue() instanceof Map ? e.getValue() : str(e.getValue()));
            }
            m.put("collectId", has("collect:video", r.uid(), r.s("videoId")) ? r.s("videoId") : "-1");
            m.put("sales", firstN(videoRank(r.s("videoId")), 10));
            return Answer.ok(m);
        });
        Route videoSearch = r -> list(r, "video", new String[][]{{"typeId", "typeId"}, {"labelId", "labelId"},
                {"setId", "setId"}, {"sex", "sex"}}, new String[][]{{"name", "videoName"}, {"queryData", "videoName"},
                {"value", "videoName"}, {"info", "videoName"}});
        // the material centre: type "set" lists the albums (one row per
        // setId, named by its first video), any other type the videos; typeId/labelId filter, queryData is
        // only the first-page flag; the dub types come along for the type grid
        on("v3/vshow/search", r -> {
            List<Map<String, Object>> videos = newestFirst(items("video"));
            for (String f : new String[]{"typeId", "labelId"}) {
                String v = r.s(f);
                if (!v.isEmpty() && !v.equals("0") && !v.equals("-1")) {
                    videos = filter(videos, f, v);
                }
            }
            List<Map<String, Object>> out = new ArrayList<>();
            if ("set".equals(r.s("type"))) {
                Set<String> sets = new HashSet<>();
                for (Map<String, Object> v : videos) {
                    String setId = str(v.get("setId"));
                    if (!setId.isEmpty() && sets.add(setId)) {
                        Map<String, Object> m = new LinkedHashMap<>();
                        m.put("type", "set");
                        m.put("setId", setId);
                        m.put("setName", v.get("setName") != null ? v.get("setName") : v.get("videoName"));
                        m.put("coverPath", v.get("coverPath"));
                        out.add(m);
                    }
                }
            } else {
                for (Map<String, Object> v : videos) {
                    Map<String, Object> m = copy(v);
                    m.put("type", "video");
                    out.add(m);
                }
            }
            Answer a = page(r, out);
            a.extra.put("typeList", items("dubType"));
            return a;
        });
        // the search screen: rows as it shows them, "name" and "id";
        // type 3 searches users, any other type videos ("type" 1 in a row = a single video)
        on("v1/vshow/abstractSearch", r -> {
            List<Map<String, Object>> out = new ArrayList<>();
            if ("3".equals(r.s("type"))) {
                for (Map<String, Object> u : contains(allUsers(r), "userName", r.s("value"))) {
                    u.putAll(rimData(usersById.get(str(u.get("userId")))));
                    u.put("name", u.get("userName"));
                    u.put("id", u.get("userId"));
                    out.add(u);
                }
            } else {
                for (Map<String, Object> v : contains(newestFirst(items("video")), "videoName", r.s("value"))) {
                    Map<String, Object> m = copy(v);
                    m.put("name", v.get("videoName"));
                    m.put("id", v.get("videoId"));
                    m.put("type", 1);
                    out.add(m);
                }
            }
            return page(r, out);
        });
        on("v1/vshow/selectListenVideo", videoSearch);
        on("v1/vshow/selectDubTypeList", r -> Answer.ok(items("dubType")));
        on("v1/vshow/searchLabelByName", r -> list(r, "label", null, new String[][]{{"name", "labelName"}}));
        onUser("v1/vshow/likeVideo", r -> toggle(r, "like:video", r.s("videoId"), "video", "videoId", "praiseCount"));
        onUser("v1/vshow/videoCollect", r -> toggle(r, "collect:video", r.s("videoId"), "video", "videoId", "collectCount"));
        onUser("v1/vshow/getUserCollects", r -> page(r, targets(r.uid(), "collect:video", "video", "videoId")));
        onUser("v1/vshow/oftenVideo", r -> page(r, dubbedVideos(r.uid())));

        // dubs
        onUser("v1/vshow/dubSubmit", r -> {
            Map<String, Object> dub = add(r, "dub", "dubId", false);
            Map<String, Object> video = find("video", "videoId", r.s("videoId"));
            if (video != null) {
                for (String k : new String[]{"videoName", "coverPath", "typeId", "setId"}) {
                    dub.putIfAbsent(k, video.get(k));
                }
            }
            if (!r.s("filePath").isEmpty()) {
                dub.putIfAbsent("videoPath", r.s("filePath"));
                dub.putIfAbsent("videoFilePath", r.s("filePath"));
            }
            return Answer.ok(dub);
        });
        // dubbing a video (DubActivity): the video's subtitle lines as "data" (a custom subtitle's when "infoId"
        // names one), beside it the video's roles ("rules"), media paths, language and the user's level
        onUser("v1/vshowJoin/dubReady", r -> {
            Map<String, Object> video = find("video", "videoId", r.s("videoId"));
            if (video == null) {
                return Answer.fail(BackendServer.NO_RESOURCE_STATUS, "配音视频不存在");
            }
            List<Map<String, Object>> lines = subtitleLines(str(video.get("videoId")), r.s("infoId"));
            if (lines == null) {
                return Answer.fail(BackendServer.NO_RESOURCE_STATUS, "自定义字幕不存在");
            }
            Answer a = Answer.ok(lines);
            for (String k : new String[]{"videoId", "videoName", "coverPath", "videoPath"}) {
                a.extra.put(k, str(video.get(k)));
            }
            a.extra.put("bgMusicPath", str(video.get("bgmPath")));
            a.extra.put("languageId", num(video.get("languageId")));
            a.extra.put("userLevel", num(r.user.get("userLevel")));
            a.extra.put("rules", filter(items("dubRule"), "videoId", str(video.get("videoId"))));
            return a;
        });
        // a dub published from DubResultActivity (in place of the route above): the uploaded file is kept by its path
        // on the media host (the app puts its media host before it); with "infoId" the custom subtitle's lines go along
        // as the dub's "subTitles" ({b, e, c}, which the dub detail shows) and count one more use of it
        Route plainDubSubmit = routes.get("v1/vshow/dubSubmit");
        onUser("v1/vshow/dubSubmit", r -> {
            if (find("video", "videoId", r.s("videoId")) == null) {
                return Answer.fail(BackendServer.NO_RESOURCE_STATUS, "配音视频不存在");
            }
            if (r.s("filePath").isEmpty()) {
                return Answer.fail(BackendServer.FAIL_STATUS, "没有收到配音文件");
            }
            r.p.put("filePath", mediaPath(r.s("filePath")));
            Answer a = plainDubSubmit.run(r);
            Map<String, Object> diy = find("diySubTitle", "infoId", r.s("infoId"));
            if (diy != null && a.data instanceof Map) {
                List<Map<String, Object>> cues = new ArrayList<>();
                for (Object o : (List<?>) diy.get("list")) {
                    Map<String, Object> cue = new LinkedHashMap<>();
                    for (String k : new String[]{"b", "e", "c"}) {
                        cue.put(k, ((Map<?, ?>) o).get(k));
                    }
                    cues.add(cue);
                }
                @SuppressWarnings("unchecked")
                Map<String, Object> dub = (Map<String, Object>) a.data;
                dub.put("subTitles", cues);
                bump("diySubTitle", "infoId", r.s("infoId"), "useCount", 1);
            }
            return a;
        });
        // custom subtitles (CustomSubTitleActivity, the subtitle picker of DubActivity): a user's edited lines of a
        // video ("list" of {b, e, r, c}) kept under a name; the picker lists everyone's for the video, the dubbing
        // screen loads one by infoId (or the video's own lines by videoId)
        onUser("v1/vshowRim/subTitleSubmit", r -> {
            Object cues = r.p.get("list");
            if (find("video", "videoId", r.s("videoId")) == null) {
                return Answer.fail(BackendServer.NO_RESOURCE_STATUS, "配音视频不存在");
            }
            if (!(cues instanceof List) || ((List<?>) cues).isEmpty() || r.s("subTitleName").isEmpty()) {
                return Answer.fail(BackendServer.FAIL_STATUS, "字幕内容和名字不能为空");
            }
            Map<String, Object> m = add(r, "diySubTitle", "infoId", false);
            m.put("useCount", 0);
            return Answer.ok(copy(m));
        });
        onUser("v1/vshowRim/selectDiySubTitleInfos", r -> {
            List<Map<String, Object>> out = new ArrayList<>();
            for (Map<String, Object> m : newestFirst(filter(items("diySubTitle"), "videoId", r.s("videoId")))) {
                Map<String, Object> row = copy(m);
                row.remove("list");
                out.add(row);
            }
            return page(r, out);
        });
        onUser("v1/vshowRim/delDiySubTitle", r -> remove(r, "diySubTitle", "infoId"));
        onUser("v1/vshowRim/selectSubTitlesByInfoId", r -> {
            Map<String, Object> diy = find("diySubTitle", "infoId", r.s("infoId"));
            List<Map<String, Object>> lines = subtitleLines(diy == null ? r.s("videoId") : str(diy.get("videoId")),
                    r.s("infoId"));
            if (lines == null || lines.isEmpty()) {
                return Answer.fail(BackendServer.NO_RESOURCE_STATUS, "字幕不存在");
            }
            return Answer.ok(lines);
        });
        // co-dubs (合配): a sponsor (DubResultActivity, dub types 1 and 2) keeps their dub of their role(s) with the mix
        // of it ("bgmFilePath", mp3) as "dubSponsor"; the roles neither theirs nor given to a friend ("list" of
        // {userId, ruleId}) stay open. Another user dubs an open role over that mix (DubActivity type 3: dubReady with
        // sponsorId) and submits it (dubJoinSubmit) as a "dubJoin". Each one's 我的合配 (selectpageUserJoin) lists both.
        onUser("v1/vshowJoin/dubSponsor", r -> {
            Map<String, Object> video = find("video", "videoId", r.s("videoId"));
            if (video == null) {
                return Answer.fail(BackendServer.NO_RESOURCE_STATUS, "配音视频不存在");
            }
            if (r.s("videoFilePath").isEmpty() || r.s("bgmFilePath").isEmpty()) {
                return Answer.fail(BackendServer.FAIL_STATUS, "没有收到配音文件");
            }
            if (find("dubRule", "ruleId", r.s("ruleId")) == null) {
                return Answer.fail(BackendServer.FAIL_STATUS, "请选择角色");
            }
            Map<String, Object> s = add(r, "dubSponsor", "sponsorId", false);
            s.put("videoFilePath", mediaPath(r.s("videoFilePath")));
            s.put("bgmFilePath", mediaPath(r.s("bgmFilePath")));
            s.put("videoName", video.get("videoName"));
            s.put("coverPath", video.get("coverPath"));
            s.put("createTime", System.currentTimeMillis());
            s.put("updateTime", System.currentTimeMillis());
            return Answer.ok(copy(s));
        });
        // the sponsor deletes their co-dub: nobody can join it any more
        onUser("v1/vshowJoin/closeDubSponsor", r -> {
            Map<String, Object> s = find("dubSponsor", "sponsorId", r.s("sponsorId"));
            if (s == null) {
                return Answer.fail(BackendServer.NO_RESOURCE_STATUS, "合配已关闭");
            }
            if (!r.uid().equals(str(s.get("userId")))) {
                return Answer.fail(BackendServer.FAIL_STATUS, "只有发起人可以删除合配");
            }
            items("dubSponsor").remove(s);
            return Answer.ok(null);
        });
        onUser("v1/vshowJoin/dubJoinSubmit", r -> {
            Map<String, Object> s = find("dubSponsor", "sponsorId", r.s("sponsorId"));
            if (s == null) {
                return Answer.fail(BackendServer.NO_RESOURCE_STATUS, "合配已关闭");
            }
            if (r.uid().equals(str(s.get("userId")))) {
                return Answer.fail(BackendServer.FAIL_STATUS, "不能参与自己发起的合配");
            }
            if (!openRoles(s).contains(r.s("ruleId"))) {
                return Answer.fail(BackendServer.FAIL_STATUS, "该角色不可参与");
            }
            if (r.s("videoFilePath").isEmpty()) {
                return Answer.fail(BackendServer.FAIL_STATUS, "没有收到配音文件");
            }
            if (joinOf(s, r.uid()) != null) {
                return Answer.fail(BackendServer.FAIL_STATUS, "您已参与过该合配");
            }
            Map<String, Object> j = add(r, "dubJoin", "joinId", false);
            j.put("videoFilePath", mediaPath(r.s("videoFilePath")));
            j.put("createTime", System.currentTimeMillis());
            s.put("updateTime", System.currentTimeMillis());
            return Answer.ok(copy(j));
        });
        // dubbing over a sponsored dub (in place of dubReady above when sponsorId is sent; joinToSimple is the same
        // without the role check): the sponsor's video and lines, their role as "ruleId" and their mix as the background
        Route soloDubReady = routes.get("v1/vshowJoin/dubReady");
        Route sponsoredDubReady = r -> {
            Map<String, Object> s = find("dubSponsor", "sponsorId", r.s("sponsorId"));
            if (s == null) {
                return Answer.fail(BackendServer.NO_RESOURCE_STATUS, "合配已关闭");
            }
            r.p.put("videoId", str(s.get("videoId")));
            r.p.put("infoId", str(s.get("infoId")));
            Answer a = soloDubReady.run(r);
            a.extra.put("sponsorId", str(s.get("sponsorId")));
            a.extra.put("ruleId", str(s.get("ruleId")));
            a.extra.put("sponsorBgmMusicPath", str(s.get("bgmFilePath")));
            return a;
        };
        onUser("v1/vshowJoin/dubReady", r -> r.s("sponsorId").isEmpty() ? soloDubReady.run(r) : sponsoredDubReady.run(r));
        onUser("v1/vshowJoin/joinToSimple", sponsoredDubReady);
        // a video's co-dubs with a role open (CombineListFormVideoDetailActivity): its roles as "rules", the rows for
        // the role asked (the first when none is), each with the viewer's joinId when they joined it
        onUser("v1/vshowJoin/selectDubSponsorByVideoId", r -> {
            List<Map<String, Object>> rules = filter(items("dubRule"), "videoId", r.s("videoId"));
            String ruleId = !r.s("ruleId").isEmpty() || rules.isEmpty() ? r.s("ruleId") : str(rules.get(0).get("ruleId"));
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Map<String, Object> s : newestFirst(filter(items("dubSponsor"), "videoId", r.s("videoId")))) {
                if (openRoles(s).contains(ruleId)) {
                    rows.add(sponsorRow(s, r.uid()));
                }
            }
            Answer a = page(r, rows);
            a.extra.put("rules", rules);
            return a;
        });
        // the video detail (in place of the one above): joinIden "0" when the video has roles to share, and how many
        // co-dubs wait for a partner
        Route plainVideoDetail = routes.get("v1/vshow/selectVideoById");
        on("v1/vshow/selectVideoById", r -> {
            Answer a = plainVideoDetail.run(r);
            if (a.data instanceof Map && filter(items("dubRule"), "videoId", r.s("videoId")).size() > 1) {
                @SuppressWarnings("unchecked")
                Map<String, Object> m = (Map<String, Object>) a.data;
                int open = 0;
                for (Map<String, Object> s : filter(items("dubSponsor"), "videoId", r.s("videoId"))) {
                    open += openRoles(s).isEmpty() ? 0 : 1;
                }
                m.put("joinIden", "0");
                m.put("joinSponsorCount", open);
            }
            return a;
        });
        // the co-dub square (UserDubAssignListFragment): the co-dubs published to it (joinType 1) with a role open, each
        // with its first open role; sex 1/2 keeps those missing a man/woman, order 1 puts the most joined first
        on("v1/vshowJoin/dubJoinPlaza", r -> {
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Map<String, Object> s : newestFirst(items("dubSponsor"))) {
                List<String> open = openRoles(s);
                if (num(s.get("joinType")) != 1 || open.isEmpty()) {
                    continue;
                }
                Map<String, Object> rule = find("dubRule", "ruleId", open.get(0));
                String sex = str(rule.get("ruleSex"));
                if (r.s("sex").equals("1") && !sex.equals("1") || r.s("sex").equals("2") && !sex.equals("0")) {
                    continue;
                }
                Map<String, Object> row = sponsorRow(s, r.uid());
                row.put("ruleName", rule.get("ruleName"));
                row.put("ruleSex", sex);
                rows.add(row);
            }
            if (r.s("order").equals("1")) {
                rows.sort((a, b) -> num(b.get("joinCount")) - num(a.get("joinCount")));
            }
            return page(r, rows);
        });
        // a co-dub's detail (UserDubCombinDetailActivity): the sponsor, their dub and the video beside the joins as
        // "data"; a join shows dubStatus "2" once its dubber made a work of it, sponsorStatus "1" once the sponsor did
        onUser("v1/vshowJoin/selectDubJoinInfo", r -> {
            Map<String, Object> s = find("dubSponsor", "sponsorId", r.s("sponsorId"));
            if (s == null) {
                return Answer.fail(BackendServer.NO_RESOURCE_STATUS, "合配已关闭");
            }
            List<Map<String, Object>> joins = new ArrayList<>();
            for (Map<String, Object> j : newestFirst(filter(items("dubJoin"), "sponsorId", r.s("sponsorId")))) {
                Map<String, Object> row = copy(j);
                row.putIfAbsent("dubStatus", "1");
                joins.add(row);
            }
            Answer a = page(r, joins);
            Map<String, Object> row = sponsorRow(s, r.uid());
            Map<String, Object> rule = find("dubRule", "ruleId", str(s.get("ruleId")));
            row.put("ruleName", rule == null ? "" : rule.get("ruleName"));
            row.put("subTitleType", str(s.get("infoId")).isEmpty() ? "0" : "1");
            row.remove("createTime");
            row.remove("updateTime");
            a.extra.putAll(row);
            return a;
        });
        // a work made of a join (the joined dub holds both voices), in the name of its dubber or of the sponsor
        onUser("v1/vshowJoin/generateDubProduct", r -> {
            Map<String, Object> s = find("dubSponsor", "sponsorId", r.s("sponsorId"));
            Map<String, Object> j = find("dubJoin", "joinId", r.s("joinId"));
            if (s == null || j == null || !r.s("sponsorId").equals(str(j.get("sponsorId")))) {
                return Answer.fail(BackendServer.NO_RESOURCE_STATUS, "合配已关闭");
            }
            boolean sponsor = r.uid().equals(str(s.get("userId")));
            if (!sponsor && !r.uid().equals(str(j.get("userId")))) {
                return Answer.fail(BackendServer.FAIL_STATUS, "没有权限");
            }
            if (sponsor ? "1".equals(str(j.get("sponsorStatus"))) : "2".equals(str(j.get("dubStatus")))) {
                return Answer.fail(BackendServer.FAIL_STATUS, "作品已生成");
            }
            Map<String, Object> dub = add(r, "dub", "dubId", false);
            Map<String, Object> video = find("video", "videoId", str(s.get("videoId")));
            for (String k : new String[]{"videoId", "videoName", "coverPath", "typeId", "setId"}) {
                dub.put(k, video == null ? s.get(k) : video.get(k));
            }
            dub.put("videoPath", j.get("videoFilePath"));
            dub.put("videoFilePath", j.get("videoFilePath"));
            j.put(sponsor ? "sponsorStatus" : "dubStatus", sponsor ? "1" : "2");
            return Answer.ok(copy(dub));
        });
        // 我的合配 (and a user's co-dubs on their home page, by userId): the co-dubs they sponsored (dubStatus 0, with
        // joinCount) and those they joined (dubStatus 1, with the sponsor), newest first; times in ms
        onUser("v1/vshowJoin/selectpageUserJoin", r -> {
            String uid = r.s("userId").isEmpty() ? r.uid() : r.s("userId");
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Map<String, Object> s : items("dubSponsor")) {
                Map<String, Object> j = joinOf(s, uid);
                if (uid.equals(str(s.get("userId"))) || j != null) {
                    Map<String, Object> row = sponsorRow(s, uid);
                    row.put("dubStatus", j == null ? 0 : 1);
                    row.put("sponsorUserName", s.get("userName"));
                    if (j != null) {
                        row.put("createTime", j.get("createTime"));
                    }
                    rows.add(row);
                }
            }
            rows.sort((a, b) -> Long.compare(((Number) b.get("createTime")).longValue(), ((Number) a.get("createTime")).longValue()));
            return page(r, rows);
        });
        // downloading a dub (UserDubVideoDetailActivity, then DubDownloadService): the path of its video file
        onUser("v1/vshowRim/dubDown", r -> {
            Map<String, Object> dub = find("dub", "dubId", r.s("dubId"));
            if (dub == null) {
                return Answer.fail(BackendServer.NO_RESOURCE_STATUS, "配音已被作者删除");
            }
            String path = str(dub.get("videoFilePath")).isEmpty() ? str(dub.get("videoPath")) : str(dub.get("videoFilePath"));
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("filePath", path);
            return Answer.ok(data);
        });
        Route dubList = r -> list(r, "dub", new String[][]{{"typeId", "typeId"}, {"videoId", "videoId"}},
                new String[][]{{"userName", "userName"}, {"videoName", "videoName"}});
        for (String path : new String[]{"v1/vshow/pastHotDubList", "v1/vshow/indexLikeDub", "v1/vshow/searchUserDub"}) {
            on(path, dubList);
        }
        // the plain list; 本篇排行 (UserShowTimeActivity) sends the videoName of a detail: the rank of the video of that
        // name, and isFollow "0" = the viewer follows the dubber, "1" = not
        on("v1/vshow/dubShowList", r -> {
            if (r.s("videoName").isEmpty()) {
                return dubList.run(r);
            }
            List<Map<String, Object>> out = new ArrayList<>();
            for (Map<String, Object> v : filter(items("video"), "videoName", r.s("videoName"))) {
                out.addAll(videoRank(str(v.get("videoId"))));
            }
            for (Map<String, Object> m : out) {
                m.put("isFollow", has("follow", r.uid(), str(m.get("userId"))) ? "0" : "1");
            }
            return page(r, out);
        });
        // dub ranks: the whole list, the last 30 days and the last 7 days,
        // most praised first
        on("v1/vshow/billboard", r -> {
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("charts", mostPraised(0));
            data.put("monthCharts", mostPraised(30));
            data.put("weekCharts", mostPraised(7));
            return Answer.ok(data);
        });
        onUser("v1/vshow/userDubRepresent", r -> turnOver(r, "representIden"));
        // the dub detail screen reads createTime as epoch milliseconds, the
        // author's fansCount, and isFollow/praiseIden as "0" = following/praised, "1" = not; "sales" the rank of its video
        on("v1/vshow/selectDubById", r -> {
            Map<String, Object> dub = find("dub", "dubId", r.s("dubId"));
            if (dub == null) {
                return Answer.fail(BackendServer.NO_RESOURCE_STATUS, "内容不存在");
            }
            Map<String, Object> m = copy(dub);
            try {
                m.put("createTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT)
                        .parse(str(dub.get("createTime"))).getTime());
            } catch (java.text.ParseException e) {
                m.put("createTime", System.currentTimeMillis());
            }
            Map<String, Object> author = usersById.get(str(dub.get("userId")));
            m.put("fansCount", author == null ? 0 : num(rimData(author).get("fansCount")));
            m.put("isFollow", has("follow", r.uid(), str(dub.get("userId"))) ? "0" : "1");
            m.put("praiseIden", has("praise:dub", r.uid(), r.s("dubId")) ? "0" : "1");
            m.put("praiseCount", num(dub.get("praiseCount")));
            m.put("playCount", num(dub.get("playCount")));
            m.put("sales", firstN(videoRank(str(dub.get("videoId"))), 10));
            return Answer.ok(m);
        });
        // a user's dubs on the home page: createTime as epoch milliseconds
        on("v1/vshow/userDubList", r -> {
            String uid = r.s("userId").isEmpty() ? r.uid() : r.s("userId");
            Answer a = page(r, screenDubs(r, filter(newestFirst(items("dub")), "userId", uid)));
            for (Object o : (List<?>) a.data) {
                @SuppressWarnings("unchecked")
                Map<String, Object> m = (Map<String, Object>) o;
                m.putIfAbsent("representIden", "0");
                m.put("joinIden", str(m.get("sponsorId")).isEmpty() ? "1" : "0");
                try {
                    m.put("createTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT)
                            .parse(str(m.get("createTime"))).getTime());
                } catch (java.text.ParseException e) {
                    m.put("createTime", System.currentTimeMillis());
                }
            }
            return a;
        });
        onUser("v1/vshow/delUserDub", r -> remove(r, "dub", "dubId"));
        onUser("v1/vshow/dubPraise", r -> toggle(r, "praise:dub", r.s("dubId"), "dub", "dubId", "praiseCount"));
        onUser("v1/vshow/dubCommentSubmit", r -> {
            Map<String, Object> c = add(r, "dubComment", "commentId", false);
            bump("dub", "dubId", r.s("dubId"), "commentCount", 1);
            return Answer.ok(c);
        });
        // the dub detail's comments: createTime as epoch milliseconds
        on("v1/vshow/dubCommentList", r -> {
            Answer a = list(r, "dubComment", new String[][]{{"dubId", "dubId"}}, null);
            for (Object o : (List<?>) a.data) {
                @SuppressWarnings("unchecked")
                Map<String, Object> m = (Map<String, Object>) o;
                try {
                    m.put("createTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT)
                            .parse(str(m.get("createTime"))).getTime());
                } catch (java.text.ParseException e) {
                    m.put("createTime", System.currentTimeMillis());
                }
            }
            return a;
        });
        onUser("v1/vshow/deleteDubComment", r -> remove(r, "dubComment", "commentId"));
        onUser("v1/vshow/DubCommentPraise", r -> toggle(r, "praise:dubComment", r.s("commentId"), "dubComment", "commentId", "praise_count"));
        on("v1/vshow/superiors", r -> page(r, allUsers(r)));
        // the master rank reads isFollow as "0" = the viewer follows, "1" = not
        on("v1/vshow/superiorList", r -> {
            List<Map<String, Object>> out = allUsers(r);
            for (Map<String, Object> u : out) {
                u.putAll(rimData(usersById.get(str(u.get("userId")))));
                u.put("isFollow", has("follow", r.uid(), str(u.get("userId"))) ? "0" : "1");
            }
            return page(r, out);
        });

        // comment invitations to the stars (users whose "commentDubPermit" is "0"): an author invites a star to
        // comment on one of their dubs; the invitation is "1" pending, "2" accepted, "9" declined, "0" commented
        onUser("v1/vshowRim/selectCommentInviteUser", r -> {
            Map<String, Object> dub = find("dub", "dubId", r.s("dubId"));
            List<Map<String, Object>> out = new ArrayList<>();
            for (Map<String, Object> u : usersById.values()) {
                String id = str(u.get("userId"));
                if ("0".equals(str(u.get("commentDubPermit"))) && !id.equals(r.uid())
                        && (dub == null || !id.equals(str(dub.get("userId"))))
                        && !has("reject:inviter", id, r.uid())
                        && str(u.get("userName")).contains(r.s("userName"))) {
                    out.add(publicUser(u));
                }
            }
            return page(r, out);
        });
        onUser("v1/vshowRim/inviteCommentDub", r -> {
            Map<String, Object> dub = find("dub", "dubId", r.s("dubId"));
            Map<String, Object> star = usersById.get(r.s("commentUserId"));
            if (dub == null || !r.uid().equals(str(dub.get("userId")))) {
                return Answer.fail(BackendServer.FAIL_STATUS, "只能邀请点评自己的作品");
            }
            if (star == null || !"0".equals(str(star.get("commentDubPermit")))) {
                return Answer.fail(BackendServer.FAIL_STATUS, "该用户不能点评");
            }
            if (!str(dub.get("commentStatus")).isEmpty()) {
                return Answer.fail(BackendServer.FAIL_STATUS, "该作品已邀请过点评");
            }
            Map<String, Object> invite = new LinkedHashMap<>();
            invite.put("logId", String.valueOf(nextId++));
            invite.put("dubId", r.s("dubId"));
            invite.put("createId", r.uid());
            invite.put("commentUserId", r.s("commentUserId"));
            invite.put("commentStatus", "1");
            invite.put("createTime", System.currentTimeMillis());
            items("commentInvite").add(invite);
            dub.put("commentStatus", "1");
            return Answer.ok(copy(invite));
        });
        onUser("v1/vshowRim/selectDubInviteComments", r -> {
            // commentStatus 1: not commented yet, 0: commented
            boolean done = "0".equals(r.s("commentStatus"));
            List<Map<String, Object>> out = new ArrayList<>();
            for (Map<String, Object> i : newestFirst(filter(items("commentInvite"), "commentUserId", r.uid()))) {
                if (done == "0".equals(str(i.get("commentStatus")))) {
                    Map<String, Object> m = inviteView(i);
                    m.put("createTime", new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT)
                            .format(new Date((Long) i.get("createTime"))));
                    out.add(m);
                }
            }
            return page(r, out);
        });
        onUser("v1/vshowRim/selectDubInviteCommentInfo", r -> {
            Map<String, Object> i = find("commentInvite", "logId", r.s("logId"));
            if (i == null || !(r.uid().equals(str(i.get("createId"))) || r.uid().equals(str(i.get("commentUserId"))))) {
                return Answer.fail(BackendServer.NO_RESOURCE_STATUS, "邀请不存在");
            }
            return Answer.ok(inviteView(i));
        });
        onUser("v1/vshowRim/updateInviteCommentStatus", r -> {
            Map<String, Object> i = find("commentInvite", "logId", r.s("logId"));
            String status = r.s("commentStatus");
            if (i == null || !r.uid().equals(str(i.get("commentUserId")))) {
                return Answer.fail(BackendServer.NO_RESOURCE_STATUS, "邀请不存在");
            }
            if (!"1".equals(str(i.get("commentStatus"))) || !("2".equals(status) || "9".equals(status))) {
                return Answer.fail(BackendServer.FAIL_STATUS, "邀请已处理");
            }
            i.put("commentStatus", status);
            i.put("updateTime", System.currentTimeMillis());
            i.put("updateTimeName", "2".equals(status) ? "接受邀请时间" : "拒绝邀请时间");
            if ("9".equals(status)) {
                Map<String, Object> dub = find("dub", "dubId", str(i.get("dubId")));
                if (dub != null) {
                    dub.remove("commentStatus");
                }
                if ("yes".equals(r.s("rejectUser"))) {
                    relation("reject:inviter").add(r.uid() + "|" + i.get("createId"));
                }
            }
            return Answer.ok(copy(i));
        });
        onUser("v1/vshowRim/invitedCommentDub", r -> {
            Map<String, Object> i = find("commentInvite", "logId", r.s("logId"));
            if (i == null || !r.uid().equals(str(i.get("commentUserId"))) || !"2".equals(str(i.get("commentStatus")))) {
                return Answer.fail(BackendServer.FAIL_STATUS, "邀请不在点评中");
            }
            if (r.s("score").isEmpty()) {
                return Answer.fail(BackendServer.FAIL_STATUS, "请选择评分");
            }
            i.put("commentStatus", "0");
            i.put("commentTime", System.currentTimeMillis());
            i.put("score", r.s("score"));
            i.put("commentText", r.s("commentText"));
            i.put("commentFilePath", r.s("commentVoice"));
            i.put("commentFileLength", r.i("length", 0));
            Map<String, Object> dub = find("dub", "dubId", str(i.get("dubId")));
            if (dub != null) {
                dub.put("commentStatus", "0");
                for (String k : new String[]{"score", "commentText", "commentFilePath", "commentFileLength", "commentUserId"}) {
                    dub.put(k, i.get(k));
                }
                dub.put("commentUserName", r.user.get("userName"));
                dub.put("commentHeadPicture", r.user.get("headPicture"));
            }
            return Answer.ok(copy(i));
        });

        // the meet planet: the other users, with the timbre and interest filters
        // (seed page "v1/userStar"); a search keeps the users whose timbre / interest is among those chosen
        on("v1/userStar", r -> {
            Answer a = page(r, planetUsers(r, null, null));
            a.extra.putAll(seedPage("v1/userStar"));
            return a;
        });
        on("v1/userStar/searchUser", r -> page(r, planetUsers(r, r.p.get("timberId"), r.p.get("interest"))));

        // courses
        on("v1/course", r -> {
            Answer a = list(r, "course", new String[][]{{"languageId", "languageId"}}, null);
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("courses", a.data);
            data.put("focusList", items("banner"));
            Answer out = Answer.ok(data);
            out.extra.putAll(a.extra);
            return out;
        });
        on("course/getLanguageCourses", r -> list(r, "course", new String[][]{{"languageId", "languageId"}}, null));
        on("v1/course/selectCourseById", r -> {
            Answer a = detail(r, "course", "courseId");
            // status "0": the user has joined the course (it opens into learning)
            if (a.data instanceof Map && has("join:course", r.uid(), r.s("courseId"))) {
                ((Map<String, Object>) a.data).put("status", "0");
            }
            if (a.data instanceof Map) {
                trialLesson((Map<String, Object>) a.data);
            }
            return a;
        });
        onUser("v1/course/myCourses", r -> {
            Answer a = page(r, targets(r.uid(), "join:course", "course", "courseId"));
            // valid ("1") until the time the course was held to, then run out ("0")
            for (Object m : (List<?>) a.data) {
                ((Map<String, Object>) m).put("userId", r.uid());
                long until = courseUntil.getOrDefault(r.uid() + "|" + str(((Map<String, Object>) m).get("courseId")), 0L);
                ((Map<String, Object>) m).put("expiryTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date(until)));
                ((Map<String, Object>) m).put("expiryStatus", until > System.currentTimeMillis() ? "1" : "0");
            }
            return a;
        });
        // a course's lessons (seed kind "courseLesson") as the list, the course's fields beside it
        onUser("v1/course/selectMyCourseById", r -> {
            Answer d = detail(r, "course", "courseId");
            if (!(d.data instanceof Map)) {
                return d;
            }
            Answer a = Answer.ok(filter(items("courseLesson"), "courseId", r.s("courseId")));
            a.extra.putAll((Map<String, Object>) d.data);
            a.extra.put("commentCount", filter(items("courseComment"), "courseId", r.s("courseId")).size());
            return a;
        });
        onUser("v1/course/delUserCourse", r -> relate(r, "join:course", r.s("courseId"), false));
        onUser("v1/course/vipAddCourse", r -> Answer.fail(BackendServer.FAIL_STATUS, "您还不是VIP会员"));
        onUser("v1/course/addCourseComment", r -> {
            // the app sends the lesson's id as "videoId": the comment is listed under that lesson's course
            Map<String, Object> c = add(r, "courseComment", "commentId", false);
            Map<String, Object> lesson = find("courseLesson", "id", r.s("videoId"));
            c.put("courseId", lesson == null ? "" : str(lesson.get("courseId")));
            c.put("createTime", System.currentTimeMillis());
            return Answer.ok(c);
        });
        on("v1/course/selectCourseComments", r -> list(r, "courseComment", new String[][]{{"courseId", "courseId"}}, null));

        // FM programmes
        on("v1/fm", r -> list(r, "fm", null, null));
        on("v1/fm/selectListens", r -> list(r, "fm", new String[][]{{"typeId", "typeId"}}, null));
        on("v1/fm/listenDetail", r -> detail(r, "fm", "listenId"));

        // speaking: languages, scenes, topics and statements (made-up samples), collected statements
        on("v1/speak", r -> list(r, speakSamples("speakLanguage"), null, null));
        on("speak/tongueScene", r -> list(r, speakSamples("speakScene"), new String[][]{{"languageId", "languageId"}}, null));
        on("v1/speak/selectTopics", r -> list(r, speakSamples("speakTopic"), new String[][]{{"sceneId", "sceneId"}}, null));
        on("v1/speak/selectStatements", r -> {
            Answer a = list(r, speakSamples("speakStatement"), new String[][]{{"topicId", "topicId"}}, null);
            a.extra.put("isPlay", "1");
            markCollected(r, a);
            return a;
        });
        onUser("v1/speak/statementCollect", r -> toggle(r, "collect:statement", r.s("statementId"), null, null, "collectCount"));
        onUser("v1/speak/selectUserCollects", r -> {
            Answer a = page(r, targets(r.uid(), "collect:statement", speakSamples("speakStatement"), "statementId"));
            a.extra.put("isPlay", "1");
            markCollected(r, a);
            return a;
        });
        on("v1/speak/updatePlayLog", r -> {
            // the trial: a user (no one is a VIP here) plays a sentence three times ("1"), then its trial is over ("0")
            int plays = speakPlays.merge(r.uid() + "|" + r.s("statementId"), 1, Integer::sum);
            return Answer.ok(Collections.singletonMap("isPlay", plays <= 3 ? "1" : "0"));
        });

        // music
        on("music/index", r -> {
            // the music of the day (the newest one) in the envelope, its first comment page as the data
            List<Map<String, Object>> all = newestFirst(items("music"));
            if (all.isEmpty()) {
                return Answer.ok(new ArrayList<>());
            }
            Map<String, Object> m = all.get(0);
            Answer a = page(r, newestFirst(filter(items("musicComment"), "musicId", str(m.get("musicId")))));
            a.extra.putAll(copy(m));
            a.extra.put("isPraise", has("praise:music", r.uid(), str(m.get("musicId"))) ? 0 : 1);
            return a;
        });
        on("music/selectMusicById", r -> {
            Answer a = detail(r, "music", "musicId");
            if (a.data instanceof Map) {
                @SuppressWarnings("unchecked")
                Map<String, Object> m = (Map<String, Object>) a.data;
                // the app reads 0 as praised, 1 as not
                m.put("isPraise", has("praise:music", r.uid(), r.s("musicId")) ? 0 : 1);
            }
            return a;
        });
        on("music/selectpageMusicList", r -> list(r, "music", new String[][]{{"userId", "userId"},
                {"auditStatus", "auditStatus"}}, null));
        on("music/selectpageRecommendList", r -> list(r, "music", null, null));
        on("music/selectSingerByName", r -> list(r, "music", null, new String[][]{{"name", "singerName"},
                {"singerName", "singerName"}}));
        onUser("music/addMusic", r -> {
            Map<String, Object> m = add(r, "music", "musicId", false);
            m.putIfAbsent("auditStatus", 1);
            // the music lists read the time as epoch milliseconds
            m.put("createTime", System.currentTimeMillis());
            return Answer.ok(m);
        });
        onUser("music/delMusic", r -> remove(r, "music", "musicId"));
        onUser("music/musicPraise", r -> toggle(r, "praise:music", r.s("musicId"), "music", "musicId", "praiseCount"));
        onUser("music/addComment", r -> {
            Map<String, Object> c = add(r, "musicComment", "commentId", false);
            c.put("createTime", System.currentTimeMillis());
            return Answer.ok(c);
        });
        onUser("music/delComment", r -> remove(r, "musicComment", "commentId"));
        on("music/selectCommentList", r -> list(r, "musicComment", new String[][]{{"musicId", "musicId"}}, null));
        onUser("music/commentPraise", r -> toggle(r, "praise:musicComment", r.s("commentId"), "musicComment", "commentId", "praiseCount"));
        on("music/updateForwardCount", r -> {
            bump("music", "musicId", r.s("musicId"), "forwardCount", 1);
            return Answer.ok(new LinkedHashMap<>());
        });
        on("music/musicPlay", r -> {
            bump("music", "musicId", r.s("musicId"), "playCount", 1);
            return Answer.ok(new LinkedHashMap<>());
        });

        // dynamics
        onUser("v1/dynamic/dynamicPublish", r -> Answer.ok(add(r, "dynamic", "dynamicId", true)));
        on("v1/dynamic/dynamicList", r -> {
            List<Map<String, Object>> all = newestFirst(items("dynamic"));
            // the authors the user chose not to see (不看) are left out
            all.removeIf(d -> has("black:dynamic", r.uid(), str(d.get("userId"))));
            if (!r.s("createId").isEmpty()) {
                all = filter(all, "userId", r.s("createId"));
            }
            if ("1".equals(r.s("friend")) && r.user != null) {
                List<Map<String, Object>> f = new ArrayList<>();
                for (Map<String, Object> d : all) {
                    if (has("follow", r.uid(), String.valueOf(d.get("userId")))) {
                        f.add(d);
                    }
                }
                all = f;
            }
            if (!r.s("label").isEmpty()) {
                // a dynamic's label is kept as "labels", the field the feed shows
                all = contains(all, "labels", r.s("label"));
            }
            return page(r, all);
        });
        on("v1/dynamic/dynamicInfo", r -> dynamicInfo(r));
        onUser("v1/dynamic/dynamicPraise", r -> toggle(r, "praise:dynamic", r.s("dynamicId"), "dynamic", "dynamicId", "praiseCount"));
        onUser("v1/dynamic/saveDynamicCollect", r -> toggle(r, "collect:dynamic", r.s("dynamicId"), "dynamic", "dynamicId", "collectCount"));
        onUser("v1/dynamic/dynamicCollectList", r -> page(r, targets(r.uid(), "collect:dynamic", "dynamic", "dynamicId")));
        onUser("v1/dynamic/addComment", r -> {
            // the comment list reads its time as milliseconds
            add(r, "dynamicComment", "commentId", true).put("createTime", System.currentTimeMillis());
            bump("dynamic", "dynamicId", r.s("dynamicId"), "commentCount", 1);
            // the app shows the answer as the first page of the dynamic's comments, with "rowsall"
            return list(r, "dynamicComment", new String[][]{{"dynamicId", "dynamicId"}}, null);
        });
        on("v1/dynamic/commentList", r -> list(r, "dynamicComment", new String[][]{{"dynamicId", "dynamicId"}}, null));
        onUser("v1/dynamic/deleteComment", r -> {
            Map<String, Object> c = find("dynamicComment", "commentId", r.s("commentId"));
            Answer a = remove(r, "dynamicComment", "commentId");
            if (c != null && BackendServer.SUCCESS_STATUS.equals(a.status)) {
                bump("dynamic", "dynamicId", str(c.get("dynamicId")), "commentCount", -1);
            }
            return a;
        });
        onUser("v1/dynamic/deleteDynamic", r -> remove(r, "dynamic", "dynamicId"));

        // groups and their tasks
        onUser("v1/group/insertGroup", r -> {
            Map<String, Object> g = add(r, "group", "groupId", false);
            if (r.file != null) {
                g.put("groupPath", storeUpload(r.file));
            } else if (!r.s("iconPath").isEmpty()) {
                g.put("groupPath", r.s("iconPath"));
            }
            g.put("groupOwnerId", r.uid());
            relation("member:group").add(r.uid() + "|" + g.get("groupId"));
            ImServerApi.addGroupMember(str(g.get("groupId")), r.uid(), str(r.user.get("userName")));
            g.put("groupUserCount", 1);
            g.put("userCountLimit", 50);
            return Answer.ok(g);
        });
        onUser("v1/group/insertQualified", r -> Answer.ok(Collections.singletonMap("isQualified", 1)));
        on("v1/group/squareGroupList", r -> list(r, "group", new String[][]{{"typeId", "groupTypeId"}},
                new String[][]{{"groupName", "groupName"}}));
        onUser("v1/group/myGroups", r -> Answer.ok(targets(r.uid(), "member:group", "group", "groupId")));
        on("v1/group/groupInfo", r -> {
            Answer a = detail(r, "group", "groupId");
            if (a.data instanceof Map) {
                @SuppressWarnings("unchecked")
                Map<String, Object> m = (Map<String, Object>) a.data;
                m.put("groupUserState", groupUserState(r.uid(), r.s("groupId"), m));
                // members, owner and managers as the group page shows them
                List<Map<String, Object>> members = groupMemberRows(r.s("groupId"), m);
                m.put("groupUserCount", members.size());
                m.put("userList", members);
                m.putIfAbsent("userCountLimit", 50);
                Map<String, Object> owner = usersById.get(str(m.get("groupOwnerId")));
                m.put("groupOwner", owner == null ? new LinkedHashMap<>() : publicUser(owner));
                List<String> managers = new ArrayList<>();
                for (Map<String, Object> u : members) {
                    if ("2".equals(u.get("groupUserState"))) {
                        managers.add(str(u.get("headPicture")));
                    }
                }
                m.put("managerList", managers);
                String mine = groupUserNames.get(r.uid() + "|" + r.s("groupId"));
                m.put("groupUserName", mine != null ? mine : (r.user == null ? "" : r.user.get("userName")));
            }
            return a;
        });
        // a member's role: "0" owner, "2" manager, "1" member; managers are set by the owner
        onUser("v1/group/managerSetting", r -> {
            Map<String, Object> g = find("group", "groupId", r.s("groupId"));
            if (g == null || !r.uid().equals(str(g.get("groupOwnerId")))) {
                return Answer.fail(BackendServer.FAIL_STATUS, "只有群主可以设置管理员");
            }
            relation("manager:group").removeIf(x -> x.endsWith("|" + r.s("groupId")));
            Object ids = r.p.get("list");
            if (ids instanceof List) {
                for (Object id : (List<?>) ids) {
                    relation("manager:group").add(str(id) + "|" + r.s("groupId"));
                }
            }
            return Answer.ok(new LinkedHashMap<>());
        });
        onUser("v1/group/updateGroupUser", r -> {
            if (!has("member:group", r.uid(), r.s("groupId"))) {
                return Answer.fail(BackendServer.NO_RESOURCE_STATUS, "您不在该群内");
            }
            groupUserNames.put(r.uid() + "|" + r.s("groupId"), r.s("groupUserName"));
            return Answer.ok(new LinkedHashMap<>());
        });
        // a member muted until a time (minutes from now), by the owner or a manager
        onUser("v1/group/gagGroupUser", r -> {
            Map<String, Object> g = find("group", "groupId", r.s("groupId"));
            if (g == null || !"0|2".contains(groupUserState(r.uid(), r.s("groupId"), g))) {
                return Answer.fail(BackendServer.FAIL_STATUS, "没有禁言的权限");
            }
            if (!has("member:group", r.s("userId"), r.s("groupId"))) {
                return Answer.fail(BackendServer.NO_RESOURCE_STATUS, "该用户不在群内");
            }
            long until = System.currentTimeMillis() + r.i("minute", 0) * 60_000L;
            gagUntil.put(r.s("userId") + "|" + r.s("groupId"), until);
            return Answer.ok(Collections.singletonMap("gagTime", until));
        });
        onUser("v1/group/requestAddGroup", r -> imMember(r, join(r, "member:group", "group", "groupId", "groupUserCount")));
        onUser("v1/group/quitGroup", r -> leave(r, r.uid(), "member:group", "group", "groupId", "groupUserCount"));
        onUser("v1/group/removeGroupUser", r -> leave(r, r.s("removeUserId"), "member:group", "group", "groupId", "groupUserCount"));
        onUser("v1/group/dismissGroup", r -> remove(r, "group", "groupId"));
        onUser("v1/group/updateGroup", r -> {
            Map<String, Object> g = find("group", "groupId", r.s("groupId"));
            if (g == null) {
                return Answer.fail(BackendServer.NO_RESOURCE_STATUS, "该群不存在");
            }
            g.putAll(clean(r.p));
            if (r.file != null) {
                g.put("groupPath", storeUpload(r.file));
            }
            return Answer.ok(g);
        });
        on("v1/group/groupUserList", r -> {
            Map<String, Object> g = find("group", "groupId", r.s("groupId"));
            Answer a = page(r, groupMemberRows(r.s("groupId"), g));
            a.extra.put("groupOwnerId", g == null ? "" : str(g.get("groupOwnerId")));
            a.extra.put("currentTime", System.currentTimeMillis());
            return a;
        });
        on("v1/group/groupLabelType", r -> {
            // the create screen reads the lists in data, the edit screen under data.groupLabelType
            Map<String, Object> page = new LinkedHashMap<>(seedPage("v1/group/groupLabelType"));
            page.put("groupLabelType", new LinkedHashMap<>(page));
            return Answer.ok(page);
        });
        // the video pickers' search by name (group task, competition): with "info" (the results) the albums
        // holding a matching video ("type" set, "id" the album's id, named by its first video), then the matching
        // videos ("type" video, listed without their album); without it (the suggestions) the matching names
        on("v1/vshow/searchByName", r -> {
            List<Map<String, Object>> matching = contains(items("video"), "videoName", r.s("name"));
            List<Map<String, Object>> out = new ArrayList<>();
            if (!r.p.containsKey("info")) {
                Set<String> names = new HashSet<>();
                for (Map<String, Object> v : matching) {
                    if (names.add(str(v.get("videoName")))) {
                        out.add(new LinkedHashMap<>(Collections.singletonMap("name", v.get("videoName"))));
                    }
                }
                return page(r, out);
            }
            Set<String> sets = new HashSet<>();
            for (Map<String, Object> v : matching) {
                String setId = str(v.get("setId"));
                if (!setId.isEmpty() && sets.add(setId)) {
                    Map<String, Object> first = filter(items("video"), "setId", setId).get(0);
                    Map<String, Object> m = new LinkedHashMap<>();
                    m.put("type", "set");
                    m.put("setId", setId);
                    m.put("id", setId);
                    m.put("setName", first.get("setName") != null ? first.get("setName") : first.get("videoName"));
                    m.put("coverPath", first.get("coverPath"));
                    out.add(m);
                }
            }
            for (Map<String, Object> v : matching) {
                Map<String, Object> m = copy(v);
                m.remove("setId");
                m.put("type", "video");
                out.add(m);
            }
            return page(r, out);
        });
        // a task is one video to dub per row ("list" holds the video ids); only the owner and managers publish
        onUser("v1/groupTask/insertGroupTask", r -> {
            Map<String, Object> g = find("group", "groupId", r.s("groupId"));
            if (g == null || !"0|2".contains(groupUserState(r.uid(), r.s("groupId"), g))) {
                return Answer.fail(BackendServer.FAIL_STATUS, "没有发任务的权限");
            }
            Object ids = r.p.get("list");
            List<Map<String, Object>> made = new ArrayList<>();
            for (Object id : ids instanceof List ? (List<?>) ids : new ArrayList<>()) {
                Map<String, Object> v = find("video", "videoId", str(id));
                if (v == null) {
                    continue;
                }
                Map<String, Object> t = new LinkedHashMap<>();
                t.put("taskId", String.valueOf(nextId++));
                t.put("matchId", t.get("taskId"));
                t.put("groupId", r.s("groupId"));
                t.put("taskContent", r.s("taskContent"));
                t.put("videoId", str(v.get("videoId")));
                t.put("videoName", v.get("videoName"));
                t.put("coverPath", v.get("coverPath"));
                t.put("videoPath", v.get("videoPath"));
                t.put("userId", r.uid());
                t.put("createTime", now());
                items("groupTask").add(t);
                made.add(copy(t));
            }
            return made.isEmpty() ? Answer.fail(BackendServer.NO_RESOURCE_STATUS, "视频不存在") : Answer.ok(made);
        });
        on("v1/groupTask/groupTaskInfo", r -> {
            Map<String, Object> g = find("group", "groupId", r.s("groupId"));
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Map<String, Object> t : filter(items("groupTask"), "groupId", r.s("groupId"))) {
                Map<String, Object> row = copy(t);
                int done = filter(items("groupTaskComplete"), "matchId", str(t.get("matchId"))).size();
                boolean mine = false;
                for (Map<String, Object> c : filter(items("groupTaskComplete"), "matchId", str(t.get("matchId")))) {
                    mine |= r.uid().equals(str(c.get("userId")));
                }
                row.put("completeCount", done);
                row.put("completeStatus", mine ? 1 : 0);
                // the viewer's own works of the task's video, to finish it with ("去完成"); absent when there are none
                List<Map<String, Object>> works = taskWorks(r.uid(), str(t.get("videoId")));
                if (!works.isEmpty()) {
                    row.put("dubList", works);
                }
                rows.add(row);
            }
            Answer a = Answer.ok(rows);
            String state = groupUserState(r.uid(), r.s("groupId"), g);
            a.extra.put("groupUserCount", membersOf("member:group", r.s("groupId")).size());
            a.extra.put("publicPermit", "0|2".contains(state) ? "0" : "1");
            a.extra.put("userIden", state);
            return a;
        });
        // one task's progress: the finished (with the dub each handed in) and, beside them, the members still to finish
        on("v1/groupTask/groupDubTaskInfo", r -> {
            List<Map<String, Object>> done = new ArrayList<>();
            Set<String> doneUsers = new HashSet<>();
            for (Map<String, Object> c : filter(items("groupTaskComplete"), "matchId", r.s("matchId"))) {
                Map<String, Object> u = usersById.get(str(c.get("userId")));
                Map<String, Object> row = u == null ? new LinkedHashMap<>() : publicUser(u);
                row.put("user_id", str(c.get("userId")));
                row.put("dubId", c.get("dubId"));
                done.add(row);
                doneUsers.add(str(c.get("userId")));
            }
            List<Map<String, Object>> notDone = new ArrayList<>();
            for (Map<String, Object> u : membersOf("member:group", r.s("groupId"))) {
                if (!doneUsers.contains(str(u.get("userId")))) {
                    u.put("user_id", u.get("userId"));
                    notDone.add(u);
                }
            }
            Answer a = page(r, done);
            a.extra.put("userList", notDone);
            return a;
        });
        onUser("v1/groupTask/deleteGroupTask", r -> remove(r, "groupTask", "taskId"));
        // a member finishes a task once, with one of their own works of the task's video
        onUser("v1/groupTask/insertUserCompleteTask", r -> {
            Map<String, Object> t = find("groupTask", "matchId", r.s("matchId"));
            if (t == null || !has("member:group", r.uid(), str(t.get("groupId")))) {
                return Answer.fail(BackendServer.NO_RESOURCE_STATUS, "任务不存在");
            }
            Map<String, Object> dub = find("dub", "dubId", r.s("dubId"));
            if (dub == null || !r.uid().equals(str(dub.get("userId"))) || !str(dub.get("videoId")).equals(str(t.get("videoId")))) {
                return Answer.fail(BackendServer.FAIL_STATUS, "作品不符合任务要求");
            }
            for (Map<String, Object> c : filter(items("groupTaskComplete"), "matchId", r.s("matchId"))) {
                if (r.uid().equals(str(c.get("userId")))) {
                    return Answer.fail(BackendServer.FAIL_STATUS, "您已完成该任务");
                }
            }
            return Answer.ok(add(r, "groupTaskComplete", "completeId", false));
        });
        // the invite list (GroupInviteMemberListActivity, "关注我的人"): the user's fans not yet in the group,
        // with whether they were invited already
        onUser("v1/group/userRequestList", r -> {
            List<Map<String, Object>> rows = new ArrayList<>();
            for (String rel : relation("follow")) {
                String[] ft = rel.split("\\|", 2);
                Map<String, Object> fan = ft[1].equals(r.uid()) ? usersById.get(ft[0]) : null;
                if (fan != null && !has("member:group", ft[0], r.s("groupId"))) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    row.put("createId", ft[0]);
                    row.put("createUserName", fan.get("userName"));
                    row.put("headPicture", fan.get("headPicture"));
                    row.put("isInvite", has("invite:group", ft[0], r.s("groupId")));
                    rows.add(row);
                }
            }
            return page(r, rows);
        });
        // invitations from a member of the group to the users in "list", kept for each of them
        onUser("v1/group/batchInviteUser", r -> {
            if (!has("member:group", r.uid(), r.s("groupId"))) {
                return Answer.fail(BackendServer.FAIL_STATUS, "您不在该群内");
            }
            Object ids = r.p.get("list");
            if (!(ids instanceof List) || ((List<?>) ids).isEmpty()) {
                return Answer.fail(BackendServer.FAIL_STATUS, "参数错误");
            }
            for (Object id : (List<?>) ids) {
                relation("invite:group").add(str(id) + "|" + r.s("groupId"));
            }
            return Answer.ok(new LinkedHashMap<>());
        });

        // competitions
        onUser("v1/dubCompetition/createPermit", r -> Answer.ok(Collections.singletonMap("createPermit", 1)));
        onUser("v1/dubCompetition/updateCompetition", r -> update(r, "competition", "competitionId"));
        onUser("v1/dubCompetition/closeCompetition", r -> {
            Map<String, Object> c = find("competition", "competitionId", r.s("competitionId"));
            if (c != null) {
                c.put("status", "-1");
            }
            return Answer.ok(new LinkedHashMap<>());
        });
        onUser("v1/dubCompetition/delCompetition", r -> remove(r, "competition", "competitionId"));
        on("v1/dubCompetition/getCompetitionRule", r -> Answer.ok(seedPage("v1/dubCompetition/getCompetitionRule")));

        // competitions: the lists the app asks for by name, groups with ids, the user's place in a
        // competition, judges and their invitations, a group's videos
        on("v1/dubCompetition/competitionList", r -> {
            String type = r.s("type");
            List<Map<String, Object>> all = newestFirst(items("competition"));
            if (("1".equals(type) || "create".equals(type)) && r.user != null) {
                all = filter(all, "userId", r.uid());
            } else if (("2".equals(type) || "join".equals(type)) && r.user != null) {
                all = targets(r.uid(), "join:competition", "competition", "competitionId");
            }
            return page(r, withStatus(all));
        });
        onUser("v1/dubCompetition/competitionSubmit", r -> {
            Map<String, Object> c = add(r, "competition", "competitionId", false);
            // judged by a jury: waits ("3") for its creator to start it once the judges are in
            c.putIfAbsent("status", "1".equals(r.s("judgeRule")) ? "3" : "0");
            c.put("competitionNo", String.valueOf(100000 + random.nextInt(900000)));
            c.put("joinUserCount", "0");
            List<Map<String, Object>> groups = new ArrayList<>();
            Object sent = c.remove("list");
            if (sent instanceof List) {
                for (Object g : (List<?>) sent) {
                    if (g instanceof Map) {
                        @SuppressWarnings("unchecked")
                        Map<String, Object> group = new LinkedHashMap<>((Map<String, Object>) g);
                        group.put("groupId", String.valueOf(nextId++));
                        groups.add(group);
                    }
                }
            }
            c.put("groups", groups);
            return Answer.ok(c);
        });
        on("v1/dubCompetition/selectCompetitionById", r -> {
            Map<String, Object> c = find("competition", "competitionId", r.s("competitionId"));
            if (c == null) {
                return Answer.fail(BackendServer.NO_RESOURCE_STATUS, "内容不存在");
            }
            return Answer.ok(competitionView(c, r.uid()));
        });
        onUser("v1/dubCompetition/joinCompetition", r -> {
            Map<String, Object> c = find("competition", "competitionId", r.s("competitionId"));
            if (c == null) {
                return Answer.fail(BackendServer.NO_RESOURCE_STATUS, "内容不存在");
            }
            if (relation("join:competition").add(r.uid() + "|" + c.get("competitionId"))) {
                c.put("joinUserCount", String.valueOf(num(c.get("joinUserCount")) + 1));
            }
            relation("join:competitionGroup").add(r.uid() + "|" + r.s("groupId"));
            return Answer.ok(new LinkedHashMap<>());
        });
        onUser("v1/dubCompetition/joinCompetitionByNo", r -> {
            Map<String, Object> c = find("competition", "competitionNo", r.s("competitionNo"));
            if (c == null) {
                return Answer.fail(BackendServer.NO_RESOURCE_STATUS, "大赛不存在");
            }
            if (has("join:competition", r.uid(), str(c.get("competitionId")))) {
                return Answer.ok(Collections.singletonMap("competitionId", str(c.get("competitionId"))));
            }
            List<Map<String, Object>> groups = competitionGroups(c);
            if (groups.size() > 1) {
                List<Map<String, Object>> choices = new ArrayList<>();
                for (Map<String, Object> g : groups) {
                    Map<String, Object> choice = new LinkedHashMap<>();
                    choice.put("groupId", g.get("groupId"));
                    choice.put("groupName", g.get("groupName"));
                    choice.put("competitionId", str(c.get("competitionId")));
                    choices.add(choice);
                }
                Answer a = Answer.ok(choices);
                a.extra.put("code", "2");
                return a;
            }
            relation("join:competition").add(r.uid() + "|" + c.get("competitionId"));
            c.put("joinUserCount", String.valueOf(num(c.get("joinUserCount")) + 1));
            if (!groups.isEmpty()) {
                relation("join:competitionGroup").add(r.uid() + "|" + groups.get(0).get("groupId"));
            }
            return Answer.ok(Collections.singletonMap("code", "0"));
        });
        onUser("v1/dubCompetition/startCompetition", r -> {
            Map<String, Object> c = find("competition", "competitionId", r.s("competitionId"));
            if (c == null) {
                return Answer.fail(BackendServer.NO_RESOURCE_STATUS, "内容不存在");
            }
            c.put("status", "0");
            return Answer.ok(new LinkedHashMap<>());
        });
        on("v1/dubCompetition/selectGroupVideos", r -> {
            Map<String, Object> c = find("competition", "competitionId", r.s("competitionId"));
            List<Map<String, Object>> videos = new ArrayList<>();
            if (c != null) {
                for (Map<String, Object> g : competitionGroups(c)) {
                    if (!r.s("groupId").isEmpty() && !r.s("groupId").equals(str(g.get("groupId")))) {
                        continue;
                    }
                    Object ids = g.get("videoIds");
                    if (ids instanceof List) {
                        for (Object id : (List<?>) ids) {
                            Map<String, Object> v = find("video", "videoId", str(id));
                            if (v != null) {
                                videos.add(copy(v));
                            }
                        }
                    }
                }
            }
            return Answer.ok(videos);
        });
        onUser("v1/dubCompetition/updateGroupVideo", r -> {
            Map<String, Object> c = r.s("competitionId").isEmpty() ? competitionOfGroup(r.s("groupId"))
                    : find("competition", "competitionId", r.s("competitionId"));
            if (c == null) {
                return Answer.fail(BackendServer.NO_RESOURCE_STATUS, "内容不存在");
            }
            for (Map<String, Object> g : competitionGroups(c)) {
                if (r.s("groupId").isEmpty() || r.s("groupId").equals(str(g.get("groupId")))) {
                    Object ids = r.p.get("videoIds");
                    if (ids == null) {
                        ids = r.p.get("list");
                    }
                    if (ids != null) {
                        g.put("videoIds", ids);
                    }
                }
            }
            return Answer.ok(new LinkedHashMap<>());
        });
        onUser("v1/dubCompetition/submitDub", r -> {
            // the app sends the published dub's id: the work is that dub
            Map<String, Object> shown = find("dub", "dubId", r.s("dubId"));
            Map<String, Object> dub = add(r, "competitionDub", "workId", false);
            dub.put("dubId", r.s("dubId").isEmpty() ? dub.get("workId") : r.s("dubId"));
            if (shown != null) {
                for (String k : new String[]{"videoId", "videoName", "coverPath", "videoPath", "praiseCount"}) {
                    if (shown.get(k) != null) {
                        dub.put(k, shown.get(k));
                    }
                }
            }
            Map<String, Object> video = find("video", "videoId", str(dub.get("videoId")));
            if (video != null) {
                for (String k : new String[]{"videoName", "coverPath", "videoPath"}) {
                    dub.putIfAbsent(k, video.get(k));
                }
            }
            for (String x : relation("join:competitionGroup")) {
                String[] ft = x.split("\\|", 2);
                Map<String, Object> c = find("competition", "competitionId", r.s("competitionId"));
                if (ft[0].equals(r.uid()) && c != null) {
                    for (Map<String, Object> g : competitionGroups(c)) {
                        if (ft[1].equals(str(g.get("groupId")))) {
                            dub.put("groupId", ft[1]);
                        }
                    }
                }
            }
            return Answer.ok(dub);
        });
        Route competitionDubList = r -> {
            Answer a = list(r, "competitionDub", new String[][]{{"competitionId", "competitionId"},
                    {"groupId", "groupId"}, {"userId", "userId"}}, null);
            @SuppressWarnings("unchecked")
            List<Map<String, Object>> rows = (List<Map<String, Object>>) a.data;
            for (int k = 0; k < rows.size(); k++) {
                rows.set(k, workView(rows.get(k), r.uid()));
            }
            return a;
        };
        on("v1/dubCompetition/groupDubList", competitionDubList);
        on("v1/dubCompetition/selectDub", r -> {
            List<Map<String, Object>> all = filter(newestFirst(items("competitionDub")), "competitionId", r.s("competitionId"));
            if (r.s("dubId").isEmpty() && r.p.containsKey("userId")) {
                return competitionDubList.run(r);
            }
            if (r.s("dubId").isEmpty()) {
                // a judge's request: the first work this judge has not scored, with the one after it
                List<Map<String, Object>> left = unscored(all, r.uid());
                List<Map<String, Object>> out = new ArrayList<>();
                if (!left.isEmpty()) {
                    Map<String, Object> m = workView(left.get(0), r.uid());
                    m.put("nextDubId", left.size() > 1 ? str(left.get(1).get("dubId")) : "");
                    out.add(m);
                }
                return Answer.ok(out);
            }
            // one work with the works before and after it in the competition
            for (int i = 0; i < all.size(); i++) {
                if (r.s("dubId").equals(str(all.get(i).get("dubId")))) {
                    Map<String, Object> m = workView(all.get(i), r.uid());
                    m.put("prevDubId", i > 0 ? str(all.get(i - 1).get("dubId")) : "");
                    m.put("nextDubId", i + 1 < all.size() ? str(all.get(i + 1).get("dubId")) : "");
                    return Answer.ok(new ArrayList<>(Collections.singletonList(m)));
                }
            }
            return Answer.ok(new ArrayList<>());
        });
        onUser("v1/dubCompetition/commentDub", r -> {
            Map<String, Object> dub = null;
            for (Map<String, Object> w : filter(items("competitionDub"), "competitionId", r.s("competitionId"))) {
                dub = r.s("dubId").equals(str(w.get("dubId"))) ? w : dub;
            }
            if (dub == null) {
                return Answer.fail(BackendServer.NO_RESOURCE_STATUS, "作品不存在");
            }
            // each judge's score is kept; the work's score is their average
            @SuppressWarnings("unchecked")
            Map<String, Object> scores = (Map<String, Object>) dub.computeIfAbsent("scores", k -> new LinkedHashMap<>());
            scores.put(r.uid(), r.s("score"));
            int sum = 0;
            for (Object v : scores.values()) {
                sum += num(v);
            }
            dub.put("score", String.valueOf(sum / scores.size()));
            // the next work to score: the one asked for if this judge has not scored it, with the one after it
            List<Map<String, Object>> left = unscored(filter(newestFirst(items("competitionDub")), "competitionId", r.s("competitionId")), r.uid());
            List<Map<String, Object>> next = new ArrayList<>();
            for (int i = 0; i < left.size(); i++) {
                if (r.s("nextDubId").equals(str(left.get(i).get("dubId")))) {
                    Map<String, Object> m = workView(left.get(i), r.uid());
                    m.put("nextDubId", i + 1 < left.size() ? str(left.get(i + 1).get("dubId")) : "");
                    next.add(m);
                }
            }
            return Answer.ok(next);
        });
        on("v1/dubCompetition/selectCompetitionUser", r -> {
            String cid = r.s("competitionId");
            List<Map<String, Object>> rows = new ArrayList<>();
            if (r.s("userName").isEmpty() && !r.s("juryData").isEmpty()) {
                for (Map<String, Object> j : filter(items("competitionJury"), "competitionId", cid)) {
                    Map<String, Object> row = copy(j);
                    row.put("identify", "1");
                    rows.add(row);
                }
            }
            Map<String, Object> c = find("competition", "competitionId", cid);
            for (Map<String, Object> u : contains(membersOf("join:competition", cid), "userName", r.s("userName"))) {
                u.put("identify", "0");
                if (c != null) {
                    for (Map<String, Object> g : competitionGroups(c)) {
                        if (has("join:competitionGroup", str(u.get("userId")), str(g.get("groupId")))) {
                            u.put("groupId", g.get("groupId"));
                            u.put("groupName", g.get("groupName"));
                        }
                    }
                }
                rows.add(u);
            }
            Answer a = page(r, rows);
            // the manager's heading "参赛者（N人）" counts the participants, not the judges listed before them
            int judges = 0;
            for (Map<String, Object> row : rows) {
                judges += "1".equals(str(row.get("identify"))) ? 1 : 0;
            }
            a.extra.put("rowsall", rows.size() - judges);
            return a;
        });
        onUser("v1/dubCompetition/removeGroupUser", r -> {
            Map<String, Object> c = find("competition", "competitionId", r.s("competitionId"));
            if (c != null && relation("join:competition").remove(r.s("userId") + "|" + r.s("competitionId"))) {
                c.put("joinUserCount", String.valueOf(Math.max(0, num(c.get("joinUserCount")) - 1)));
            }
            relation("join:competitionGroup").remove(r.s("userId") + "|" + r.s("groupId"));
            return Answer.ok(new LinkedHashMap<>());
        });
        on("v1/dubCompetition/searchJuryUser", r -> {
            List<Map<String, Object>> found = new ArrayList<>();
            for (Map<String, Object> u : contains(allUsers(r), "userName", r.s("userName"))) {
                boolean invited = false;
                for (Map<String, Object> j : filter(items("competitionJury"), "competitionId", r.s("competitionId"))) {
                    invited |= str(u.get("userId")).equals(str(j.get("userId")));
                }
                if (!invited && !str(u.get("userId")).equals(r.uid())) {
                    found.add(u);
                }
            }
            return page(r, found);
        });
        onUser("v1/dubCompetition/inviteJury", r -> {
            Map<String, Object> invitee = usersById.get(r.s("userId"));
            Map<String, Object> c = find("competition", "competitionId", r.s("competitionId"));
            if (invitee == null || c == null) {
                return Answer.fail(BackendServer.NO_RESOURCE_STATUS, "内容不存在");
            }
            Map<String, Object> j = new LinkedHashMap<>();
            j.put("juryId", String.valueOf(nextId++));
            j.put("competitionId", r.s("competitionId"));
            j.put("competitionName", c.get("competitionName"));
            j.put("userId", r.s("userId"));
            j.put("userName", invitee.get("userName"));
            j.put("headPicture", invitee.get("headPicture"));
            j.put("fromUserId", r.uid());
            j.put("remark", r.s("remark"));
            j.put("status", "1");
            items("competitionJury").add(j);
            return Answer.ok(copy(j));
        });
        onUser("v1/dubCompetition/selectJuryInvite", r -> {
            Map<String, Object> j = find("competitionJury", "juryId", r.s("juryId"));
            if (j == null) {
                return Answer.fail(BackendServer.NO_RESOURCE_STATUS, "邀请不存在");
            }
            Map<String, Object> m = copy(j);
            Map<String, Object> from = usersById.get(str(j.get("fromUserId")));
            m.put("userName", from == null ? "" : from.get("userName"));
            m.put("headPicture", from == null ? "" : from.get("headPicture"));
            return Answer.ok(m);
        });
        onUser("v1/dubCompetition/updateJuryStatus", r -> {
            Map<String, Object> j = find("competitionJury", "juryId", r.s("juryId"));
            if (j == null || !r.uid().equals(str(j.get("userId")))) {
                return Answer.fail(BackendServer.NO_RESOURCE_STATUS, "邀请不存在");
            }
            j.put("status", "0");
            return Answer.ok(new LinkedHashMap<>());
        });
        // the competition video picker asks v1/vshow/search with type "set" (albums) or "video", like the material centre
        on("v1/vshow/search", r -> "set".equals(r.s("type")) || "video".equals(r.s("type"))
                ? routes.get("v3/vshow/search").run(r) : videoSearch.run(r));
        onUser("v1/dubCompetition/removeJury", r -> {
            Map<String, Object> j = find("competitionJury", "juryId", r.s("juryId"));
            if (j != null) {
                items("competitionJury").remove(j);
            }
            return Answer.ok(new LinkedHashMap<>());
        });
        // the winners of an ended competition, per group, and what one work won
        on("v1/dubCompetition/getWinners", r -> {
            Map<String, Object> c = find("competition", "competitionId", r.s("competitionId"));
            if (c == null) {
                return Answer.fail(BackendServer.NO_RESOURCE_STATUS, "内容不存在");
            }
            List<Map<String, Object>> groups = new ArrayList<>();
            for (Map<String, Object> g : competitionGroups(c)) {
                Map<String, Object> group = new LinkedHashMap<>();
                group.put("groupId", str(g.get("groupId")));
                group.put("groupName", g.get("groupName"));
                group.put("winners", winners(c, g, r.uid()));
                groups.add(group);
            }
            return Answer.ok(groups);
        });
        on("v1/dubCompetition/getWinnerInfo", r -> {
            Map<String, Object> info = new LinkedHashMap<>();
            info.put("prizeAwarded", "");
            for (Map<String, Object> w : filter(items("competitionDub"), "dubId", r.s("dubId"))) {
                Map<String, Object> m = workView(w, r.uid());
                if (!str(m.get("prizeAwarded")).isEmpty()) {
                    Map<String, Object> c = find("competition", "competitionId", str(w.get("competitionId")));
                    info.put("userName", m.get("userName"));
                    info.put("competitionName", c.get("competitionName"));
                    info.put("sponsor", c.get("sponsor"));
                    info.put("prizeAwarded", m.get("prizeAwarded"));
                }
            }
            return Answer.ok(info);
        });

        // materials: the audit rule is read from the answer's top level
        on("v1/element/auditRule", r -> {
            Map<String, Object> rule = new LinkedHashMap<>();
            rule.put("rule", "上传的素材须为原创或已获授权的视频，时长15秒至4分钟，不得含有违规内容，详见违规说明。");
            rule.put("illegalKey", "违规说明");
            rule.put("illegal", "违规内容：色情、暴力、侵权及其他违反法律法规的内容。");
            Answer a = Answer.ok(rule);
            a.extra.putAll(rule);
            return a;
        });

        // materials: the review tasks are the albums (sets) of the materials; a reviewer claims one
        onUser("v1/element/getCourse", r -> {
            List<Map<String, Object>> courses = new ArrayList<>();
            Map<String, Object> course = new LinkedHashMap<>();
            course.put("name", "素材制作入门");
            course.put("coverPath", "/Image/video/sample_101.png");
            course.put("videoPath", "/Video/sample_101.mp4");
            courses.add(course);
            Answer a = Answer.ok(courses);
            a.extra.put("auditPermit", "0");
            return a;
        });
        // materials: the timbres and decorations a role is given (made-up, seed.json); a made material is kept,
        // waiting for review, among the user's materials
        on("v1/vshowRim/selectTimbers", r -> Answer.ok(seedPage("v1/vshowRim/selectTimbers")));
        onUser("v1/element/elementCreate", r -> {
            Map<String, Object> e = add(r, "element", "elementId", false);
            e.put("rules", e.remove("list"));
            e.put("createTime", System.currentTimeMillis());
            e.put("elementStatus", "1");
            e.put("dubCount", 0);
            return Answer.ok(Collections.singletonMap("code", 1));
        });
        onUser("v1/element/selectUserElements", r -> page(r, filter(newestFirst(items("element")), "userId", r.uid())));
        onUser("v1/element/auditTasks", r -> page(r, auditSets(r.uid(), false)));
        onUser("v1/element/myAuditTasks", r -> page(r, auditSets(r.uid(), true)));
        onUser("v1/element/getAuditTask", r -> {
            if (r.s("setId").isEmpty()) {
                return Answer.fail(BackendServer.FAIL_STATUS, "参数错误");
            }
            relation("audit:set").add(r.uid() + "|" + r.s("setId"));
            return Answer.ok(new LinkedHashMap<>());
        });

        // points: one balance per account, what it earned less what it spent (the "integralLog" kept; made-up
        // earnings of the seed accounts in seed.json); the goods to exchange them for (integralItem) beside it
        onUser("v1/integral/index", r -> {
            Answer a = Answer.ok(newestFirst(items("integralItem")));
            a.extra.putAll(seedPage("v1/integral/index"));
            a.extra.put("integralCount", integralOf(r.uid()));
            a.extra.put("sellSwitch", "0");
            return a;
        });
        onUser("v1/integral/integralAmount", r -> Answer.ok(Collections.singletonMap("integralCount", integralOf(r.uid()))));
        onUser("v1/integral/integralUse", r -> {
            Map<String, Object> item = find("integralItem", "itemId", r.s("itemId"));
            if (item == null) {
                return Answer.fail(BackendServer.NO_RESOURCE_STATUS, "商品不存在");
            }
            Answer refused = spend(r, num(item.get("integralPrice")), str(item.get("itemName")));
            return refused != null ? refused : new Answer(BackendServer.SUCCESS_STATUS, "兑换成功", new LinkedHashMap<>());
        });
        // the points packages to buy (paying them stays unpaid, as every pay route)
        onUser("v1/integral/integralSellList", r -> page(r, items("integralSell")));
        // what the points detail lists: what was earned (integralIden "0") and spent ("1"), newest first
        onUser("v1/integral/selectIntegralInfo", r -> page(r, filter(filter(newestFirst(items("integralLog")), "userId", r.uid()), "integralIden", "0")));
        onUser("v1/integral/selectIntegralUse", r -> page(r, filter(filter(newestFirst(items("integralLog")), "userId", r.uid()), "integralIden", "1")));
        // a portrait pendant for points, for oneself or a friend (status "-1": the app's 积分不足 path for pendants)
        onUser("v1/prop/decorate/integralBuyFaceSurround", r -> {
            Map<String, Object> pendant = find("faceSurround", "decorateId", r.s("decorateId"));
            Map<String, Object> price = null;
            for (Object o : pendant == null ? new ArrayList<>() : (List<?>) pendant.get("prices")) {
                price = r.s("priceId").equals(str(((Map<?, ?>) o).get("priceId"))) ? (Map<String, Object>) o : price;
            }
            Map<String, Object> owner = r.s("giveUserId").isEmpty() ? r.user : usersById.get(r.s("giveUserId"));
            if (price == null || owner == null) {
                return Answer.fail(BackendServer.NO_RESOURCE_STATUS, "挂件不存在");
            }
            String desc = "兑换挂件：" + str(pendant.get("decoratePropName"));
            Answer refused = spend(r, num(price.get("integralPrice")), desc);
            if (refused != null) {
                return Answer.fail("-1", refused.message);
            }
            givePendant(r, owner, pendant, num(price.get("months")));
            return new Answer(BackendServer.SUCCESS_STATUS, owner == r.user ? "兑换成功" : "头像挂件已成功赠送给" + owner.get("userName"), new LinkedHashMap<>());
        });
        // the sponsor pins their co-dub to the top of the co-dub square, for points
        onUser("v1/vshowJoin/topDubSponsor", r -> {
            Map<String, Object> s = find("dubSponsor", "sponsorId", r.s("sponsorId"));
            if (s == null || !r.uid().equals(str(s.get("userId")))) {
                return Answer.fail(BackendServer.NO_RESOURCE_STATUS, "合配不存在");
            }
            Answer refused = spend(r, TOP_SPONSOR_PRICE, "合配置顶");
            if (refused != null) {
                return refused;
            }
            items("dubSponsor").remove(s);
            seeded.remove(s);
            items("dubSponsor").add(s);
            s.put("updateTime", System.currentTimeMillis());
            return new Answer(BackendServer.SUCCESS_STATUS, "置顶成功，消耗" + TOP_SPONSOR_PRICE + "积分", new LinkedHashMap<>());
        });

        // paying, VIP and purchases: nothing is ever paid
        for (String pay : new String[]{"v1/pay/combinationCourseOrderReadyPay", "v1/pay/courseOrderReadyPay",
                "v1/pay/integralReadyPay", "vipPay/android/vipOrderReadyPay", "account/rewardToCash"}) {
            onUser(pay, r -> Answer.fail(BackendServer.FAIL_STATUS, "支付未完成"));
        }
        on("v1/pay/selectVipPrice", r -> Answer.ok(Collections.singletonMap("payStatus", 0)));
        on("v1/pay/combinationOrderDetail", r -> {
            Map<String, Object> c = find("course", "courseId", r.s("courseId"));
            if (c == null) {
                return Answer.fail(BackendServer.NO_RESOURCE_STATUS, "内容不存在");
            }
            long left = 30 * DAY;
            Map<String, Object> d = new LinkedHashMap<>();
            d.put("title", c.get("courseName"));
            d.put("vipExpireTimeMillionSeconds", left);
            d.put("vipExpireTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date(System.currentTimeMillis() + left)));
            d.put("prices", Arrays.asList(
                    offerPlan(r.s("courseId") + "-12", 12, 68.0, 98.0),
                    offerPlan(r.s("courseId") + "-24", 24, 118.0, 196.0)));
            d.put("courseDetail", BackendServer.GSON.toJson(Arrays.asList(str(c.get("courseName")), str(c.get("lecturer")))));
            return Answer.ok(d);
        });
        on("v1/pay/searchCombinationCoursePrice", r -> {
            Map<String, Object> c = find("course", "courseId", r.s("courseId"));
            if (c == null) {
                return Answer.fail(BackendServer.FAIL_STATUS, "课程不存在");
            }
            double price = r.s("logId").endsWith("-24") ? 118.0 : 68.0;
            Map<String, Object> d = new LinkedHashMap<>();
            d.put("goodsName", c.get("courseName"));
            d.put("orderIcon", "/Image/course/middle/" + str(c.get("picture")));
            d.put("price", String.valueOf(price));
            d.put("favorablePrice", 0.0);
            return Answer.ok(d);
        });
        // a VIP checkout: the months asked for (-12: a VIP renewing for a year), made-up prices
        on("vipPay/android/searchVipOrderDetail", r -> {
            int months = Math.abs(r.i("vipType", 12));
            Double price = months == 1 ? Double.valueOf(12.0) : months == 3 ? Double.valueOf(30.0) : months == 12 ? Double.valueOf(98.0) : null;
            if (price == null) {
                return Answer.fail(BackendServer.FAIL_STATUS, "商品不存在");
            }
            Map<String, Object> d = new LinkedHashMap<>();
            d.put("vipType", r.i("vipType", 12));
            d.put("goodsName", "VIP " + months + "个月");
            d.put("price", String.valueOf(price));
            d.put("favorablePrice", 0.0);
            return Answer.ok(d);
        });
        // a single course's checkout: the course, and its price for a year as the one plan
        on("v1/pay/courseOrderDetail", r -> {
            Map<String, Object> c = find("course", "courseId", r.s("courseId"));
            if (c == null) {
                return Answer.fail(BackendServer.FAIL_STATUS, "课程不存在");
            }
            Map<String, Object> plan = new LinkedHashMap<>();
            plan.put("months", 12);
            plan.put("price", c.get("price"));
            plan.put("originalPrice", c.get("originalPrice"));
            Map<String, Object> d = new LinkedHashMap<>();
            d.put("goodsName", c.get("courseName"));
            d.put("orderIcon", "/Image/course/middle/" + str(c.get("picture")));
            d.put("prices", Collections.singletonList(plan));
            return Answer.ok(d);
        });
        // the start: the version check offers the newest release ("appRelease") newer
        // than the version the app sends, once its file is published in app.upload.dir; the start-up advert is the
        // newest "advert"
        on("setting/v1/checkUpdate", r -> {
            String dir = System.getProperty("app.upload.dir");
            Map<String, Object> newest = null;
            for (Map<String, Object> release : items("appRelease")) {
                int version = num(release.get("version"));
                if (version > r.i("appVersion", 0) && dir != null
                        && new File(dir, str(release.get("path")).replaceFirst("^/+", "")).isFile()
                        && (newest == null || version > num(newest.get("version")))) {
                    newest = release;
                }
            }
            Map<String, Object> d = new LinkedHashMap<>();
            if (newest != null) {
                // the file is served here; the app fetches it from this address as given (app.server)
                d.put("downloadurl", System.getProperty("app.server", "") + str(newest.get("path")));
                d.put("version", num(newest.get("version")));
                d.put("appContent", str(newest.get("appContent")));
                d.put("updateType", num(newest.get("updateType")));
            }
            return Answer.ok(d);
        });
        on("v1/appAdvert/startShow", r -> {
            List<Map<String, Object>> adverts = newestFirst(items("advert"));
            return adverts.isEmpty() ? Answer.fail(BackendServer.NO_RESOURCE_STATUS, "暂无广告") : Answer.ok(copy(adverts.get(0)));
        });
        onUser("v1/user/emailSendOnForgetPwd", r -> str(r.user.get("email")).isEmpty()
                ? Answer.fail(BackendServer.FAIL_STATUS, "未绑定邮箱") : Answer.ok(new LinkedHashMap<>()));

        // ---- competitions: extending the end time
        // the creator's manager sends the competition and the days ("1" to "15") its end moves by
        onUser("v1/dubCompetition/extensionExpireTime", r -> {
            Map<String, Object> c = find("competition", "competitionId", r.s("competitionId"));
            if (c == null) {
                return Answer.fail(BackendServer.NO_RESOURCE_STATUS, "内容不存在");
            }
            c.put("endTime", time(c.get("endTime")) + num(r.p.get("days")) * 24 * 60 * 60 * 1000L);
            return Answer.ok(new LinkedHashMap<>());
        });

        // ---- groups and chat: reports of a message, the member limit
        // a report of a chat message: whom (reportUserId), the message (content) and why (reportCause), kept for review
        onUser("v1/group/contentReport", r -> {
            if (r.s("reportUserId").isEmpty() || r.s("reportCause").isEmpty()) {
                return Answer.fail(BackendServer.FAIL_STATUS, "举报内容不完整");
            }
            return Answer.ok(add(r, "contentReport", "reportId", false));
        });
        // the owner raises the group's member limit by one step of 50 (a group starts with 50)
        onUser("v1/group/groupUserCountLimitUpgrade", r -> {
            Map<String, Object> g = find("group", "groupId", r.s("groupId"));
            if (g == null) {
                return Answer.fail(BackendServer.NO_RESOURCE_STATUS, "该群不存在");
            }
            if (!r.uid().equals(str(g.get("groupOwnerId")))) {
                return Answer.fail(BackendServer.FAIL_STATUS, "只有群主可以升级");
            }
            g.put("userCountLimit", (g.get("userCountLimit") == null ? 50 : num(g.get("userCountLimit"))) + 50);
            return Answer.ok(Collections.singletonMap("userCountLimit", g.get("userCountLimit")));
        });

        // ---- personal centre and points
        // portrait pendants: the shop ("own" "0": the user has it), the user's own (useIden "0": worn), wearing one
        // (none when decorateId is left out), what was exchanged
        onUser("v1/prop/decorate/selectSellFaceSurround", r -> {
            List<Map<String, Object>> out = new ArrayList<>();
            for (Map<String, Object> p : items("faceSurround")) {
                Map<String, Object> m = copy(p);
                m.put("own", pendantOf(r.uid(), str(p.get("decorateId"))) == null ? "1" : "0");
                out.add(m);
            }
            return page(r, out);
        });
        onUser("v1/prop/decorate/selectUserFaceSurround", r -> page(r, filter(items("userFaceSurround"), "userId", r.uid())));
        onUser("v1/prop/decorate/useFaceSurround", r -> {
            Map<String, Object> worn = pendantOf(r.uid(), r.s("decorateId"));
            if (!r.s("decorateId").isEmpty() && (worn == null || ((Number) worn.get("expireTime")).longValue() < System.currentTimeMillis())) {
                return Answer.fail(BackendServer.FAIL_STATUS, "没有此挂件或已过期");
            }
            for (Map<String, Object> m : filter(items("userFaceSurround"), "userId", r.uid())) {
                m.put("useIden", m == worn ? "0" : "1");
            }
            r.user.put("faceSurround", worn == null ? "" : worn.get("decoratePropPath"));
            return Answer.ok(Collections.singletonMap("faceSurround", r.user.get("faceSurround")));
        });
        onUser("v1/prop/decorate/selectUserFaceSurroundBuyLogs", r -> page(r, filter(newestFirst(items("faceSurroundLog")), "userId", r.uid())));
        // my dubs: a new cover (action 1 asks first; no cosPath puts the video's back), whether a star's comment on it
        // shows to others
        onUser("v1/dub/setDubCover", r -> {
            Map<String, Object> dub = find("dub", "dubId", r.s("dubId"));
            if (dub == null || !r.uid().equals(str(dub.get("userId")))) {
                return Answer.fail(BackendServer.NO_RESOURCE_STATUS, "作品不存在");
            }
            if ("1".equals(r.s("action"))) {
                return Answer.ok(Collections.singletonMap("content", "新的封面会显示在作品上，是否继续？"));
            }
            Map<String, Object> video = find("video", "videoId", str(dub.get("videoId")));
            dub.put("coverPath", r.s("cosPath").isEmpty() ? (video == null ? "" : video.get("coverPath")) : mediaPath(r.s("cosPath")));
            return Answer.ok(Collections.singletonMap("coverPath", dub.get("coverPath")));
        });
        onUser("v1/vshowRim/exhibitionDubComment", r -> turnOver(r, "exhibition"));
        // timbre identification (offered in 我的 until done): worked out once from what the account keeps, then kept
        onUser("v1/vshowRim/timberAuthenticate", r -> {
            Object kept = r.user.computeIfAbsent("timbreIdentify", k -> identifyTimbre(r.user));
            return Answer.ok(copy((Map<String, Object>) kept));
        });

        // ---- dubbing and people
        // the fans (type 1) or the people followed (type 0) of the user, to invite or share with; "name" filters
        onUser("v1/vshowJoin/inviteAttentionList", r -> {
            boolean fans = "1".equals(r.s("type"));
            List<Map<String, Object>> out = new ArrayList<>();
            for (String rel : relation("follow")) {
                String[] ft = rel.split("\\|", 2);
                String other = fans ? (ft[1].equals(r.uid()) ? ft[0] : null) : (ft[0].equals(r.uid()) ? ft[1] : null);
                if (other != null && usersById.containsKey(other)) {
                    out.add(publicUser(usersById.get(other)));
                }
            }
            return page(r, r.s("name").isEmpty() ? out : contains(out, "userName", r.s("name")));
        });
        // friends' dubs (the people followed), createTime as epoch milliseconds
        onUser("v1/vshow/friendDub", r -> {
            List<Map<String, Object>> out = new ArrayList<>();
            for (Map<String, Object> d : newestFirst(items("dub"))) {
                if (has("follow", r.uid(), str(d.get("userId")))) {
                    Map<String, Object> m = copy(d);
                    m.put("createTime", epochMs(d.get("createTime")));
                    out.add(m);
                }
            }
            return page(r, out);
        });
        // the banners as the banner view reads them: the picture, the kind of target (adIden) and its id or link (adValue)
        Route vshowIndex = routes.get("v1/vshow/index");
        on("v1/vshow/index", r -> {
            Answer a = vshowIndex.run(r);
            List<Map<String, Object>> banners = new ArrayList<>();
            for (Map<String, Object> b : items("banner")) {
                Map<String, Object> m = copy(b);
                m.put("imagePath", b.get("picture"));
                m.put("adIden", str(b.get("clickType")));
                m.put("adValue", str(b.get("link")));
                banners.add(m);
            }
            @SuppressWarnings("unchecked")
            Map<String, Object> data = (Map<String, Object>) a.data;
            data.put("focusList", banners);
            return a;
        });
        // an album: its videos, and beside them its name and description (from its first video, as the material centre names it)
        on("v1/vshow/selectSetById", r -> {
            List<Map<String, Object>> videos = filter(items("video"), "setId", r.s("setId"));
            if (videos.isEmpty()) {
                return Answer.fail(BackendServer.NO_RESOURCE_STATUS, "该专辑不存在或已下架");
            }
            Map<String, Object> first = videos.get(0);
            Answer a = page(r, videos);
            a.extra.put("setName", str(first.get("setName")).isEmpty() ? str(first.get("videoName")) : str(first.get("setName")));
            a.extra.put("setDesc", str(first.get("setDesc")).isEmpty() ? str(first.get("remark")) : str(first.get("setDesc")));
            a.extra.put("coverPath", str(first.get("coverPath")));
            a.extra.put("difficultyLevel", str(first.get("difficultyLevel")));
            return a;
        });
        // past hot dubs: monthIden n lists the dubs made n months (of 30 days) ago; 10 ("更早") all older ones
        Route dubsOfDays = routes.get("v1/vshow/pastHotDubList");
        on("v1/vshow/pastHotDubList", r -> {
            int month = r.i("monthIden", 0);
            if (month <= 0) {
                return dubsOfDays.run(r);
            }
            long now = System.currentTimeMillis();
            List<Map<String, Object>> out = new ArrayList<>();
            for (Map<String, Object> d : newestFirst(items("dub"))) {
                long age = now - epochMs(d.get("createTime"));
                if (age >= (month - 1) * 30 * DAY && (month >= 10 || age < month * 30 * DAY)) {
                    out.add(d);
                }
            }
            return page(r, out);
        });
        // the author's other dubs beside a dub's detail ("videoId" is the dub the row opens)
        on("v1/vshow/selectUserOtherDub", r -> {
            Map<String, Object> dub = find("dub", "dubId", r.s("dubId"));
            List<Map<String, Object>> out = new ArrayList<>();
            for (Map<String, Object> d : dub == null ? new ArrayList<Map<String, Object>>()
                    : filter(newestFirst(items("dub")), "userId", str(dub.get("userId")))) {
                if (d != dub) {
                    Map<String, Object> m = copy(d);
                    m.put("videoId", d.get("dubId"));
                    out.add(m);
                }
            }
            return page(r, out);
        });
        // a remark name is kept per viewer and person; the person's home page shows it, and a visit by another user is kept
        onUser("v1/user/saveRemarkName", r -> {
            if (r.s("remarkName").isEmpty()) {
                userSettings(r.uid()).remove("remark:" + r.s("userId"));
            } else {
                userSettings(r.uid()).put("remark:" + r.s("userId"), r.s("remarkName"));
            }
            return Answer.ok(new LinkedHashMap<>());
        });
        Route userHome = routes.get("v1/user/userHome");
        on("v1/user/userHome", r -> {
            Answer a = userHome.run(r);
            if (a.data instanceof Map) {
                @SuppressWarnings("unchecked")
                Map<String, Object> m = (Map<String, Object>) a.data;
                Object remark = r.user == null ? null : userSettings(r.uid()).get("remark:" + r.s("userId"));
                if (remark != null) {
                    m.put("remarkName", remark);
                }
                if (r.user != null && !r.uid().equals(r.s("userId"))) {
                    Map<String, Object> visit = new LinkedHashMap<>();
                    visit.put("userId", r.s("userId"));
                    visit.put("create_id", r.uid());
                    visit.put("create_time", System.currentTimeMillis());
                    items("visit").add(visit);
                }
            }
            return a;
        });
        // the user's visitors, the latest visit of each first
        onUser("v1/user/visitorList", r -> {
            List<Map<String, Object>> out = new ArrayList<>();
            Set<String> seen = new HashSet<>();
            for (Map<String, Object> v : newestFirst(filter(items("visit"), "userId", r.uid()))) {
                Map<String, Object> visitor = usersById.get(str(v.get("create_id")));
                if (visitor != null && seen.add(str(v.get("create_id")))) {
                    Map<String, Object> m = publicUser(visitor);
                    m.values().removeIf(java.util.Objects::isNull);
                    m.put("create_id", v.get("create_id"));
                    m.put("create_time", v.get("create_time"));
                    m.put("context", str(visitor.get("signature")));
                    out.add(m);
                }
            }
            return page(r, out);
        });
        // the user's own materials on their home page: a made material, under its name, opening its video
        onUser("v1/element/userElements", r -> {
            List<Map<String, Object>> out = new ArrayList<>();
            for (Map<String, Object> e : filter(newestFirst(items("element")), "userId", r.s("userId").isEmpty() ? r.uid() : r.s("userId"))) {
                Map<String, Object> m = copy(e);
                m.put("videoName", e.get("elementName"));
                m.put("videoId", str(e.get("videoId")).isEmpty() ? str(e.get("elementId")) : str(e.get("videoId")));
                out.add(m);
            }
            return page(r, out);
        });
        // recommending: a dub to the hot list, a user to the masters; each waits for audit ("auditStatus" 1; 0 passed,
        // 2 rejected) and is listed among what the recommender sent (createTime the time of sending, in ms)
        onUser("v1/vshow/hotDubRecommend", r -> {
            if (find("dub", "dubId", r.s("dubId")) == null) {
                return Answer.fail(BackendServer.NO_RESOURCE_STATUS, "配音已被作者删除");
            }
            for (Map<String, Object> a : filter(items("hotDubAudit"), "dubId", r.s("dubId"))) {
                if (num(a.get("auditStatus")) != 2) {
                    return Answer.fail(BackendServer.FAIL_STATUS, "该作品已被推荐过了");
                }
            }
            return Answer.ok(copy(recommendation(r, "hotDubAudit", "dubId")));
        });
        onUser("v1/vshow/expertRecommend", r -> usersById.containsKey(r.s("userId"))
                ? Answer.ok(copy(recommendation(r, "expertAudit", "userId"))) : Answer.fail(BackendServer.NO_RESOURCE_STATUS, "该用户不存在"));
        onUser("v1/vshow/hotDubAuditList", r -> page(r, recommendations(r.uid(), "hotDubAudit")));
        onUser("v1/vshow/expertAuditList", r -> page(r, recommendations(r.uid(), "expertAudit")));
        // auditing the recommended dubs (accounts whose "auditDubPermit" is "0") and pinning the passed ones ("topHotDubPermit")
        onUser("v1/vshowRim/selectUnauditHotDub", r -> {
            if (!"0".equals(str(r.user.get("auditDubPermit")))) {
                return Answer.fail(BackendServer.FAIL_STATUS, "没有审核权限");
            }
            return page(r, recommendations(null, "hotDubAudit"));
        });
        onUser("v1/vshowRim/selectUnauditHotDubByAuditId", r -> {
            Map<String, Object> audit = find("hotDubAudit", "auditId", r.s("auditId"));
            Map<String, Object> dub = audit == null ? null : find("dub", "dubId", str(audit.get("dubId")));
            if (dub == null || !"0".equals(str(r.user.get("auditDubPermit")))) {
                return Answer.fail(BackendServer.NO_RESOURCE_STATUS, "该作品已审核或不存在");
            }
            Answer a = Answer.ok(new ArrayList<>(Arrays.asList("配音与画面不同步", "配音质量不佳", "内容不适合热门")));
            a.extra.putAll(dubView(dub));
            return a;
        });
        onUser("v1/vshowRim/userAuditHotDub", r -> {
            Map<String, Object> audit = find("hotDubAudit", "auditId", r.s("auditId"));
            if (audit == null || num(audit.get("auditStatus")) != 1 || !"0".equals(str(r.user.get("auditDubPermit")))) {
                return Answer.fail(BackendServer.FAIL_STATUS, "该作品已审核或不存在");
            }
            boolean passed = "0".equals(r.s("auditStatus"));
            audit.put("auditStatus", passed ? 0 : 2);
            audit.put("rejectDesc", r.s("rejectDesc"));
            if (passed) {
                bump("dub", "dubId", str(audit.get("dubId")), "hotDub", 1);
            }
            return Answer.ok(new LinkedHashMap<>());
        });
        // 网友推荐: the dubs whose recommendation passed audit, the latest recommended first
        on("v1/vshow/userRecommendDubList", r -> {
            List<Map<String, Object>> out = new ArrayList<>();
            for (Map<String, Object> a : newestFirst(items("hotDubAudit"))) {
                Map<String, Object> dub = find("dub", "dubId", str(a.get("dubId")));
                if (dub != null && num(a.get("auditStatus")) == 0) {
                    out.add(dub);
                }
            }
            return page(r, out);
        });
        // 高手作品: each dub with its master's head, name, signature, fans and works,
        // and isFollow "0" = the viewer follows the master, "1" = not
        on("v1/vshow/selectHotDubList", r -> {
            Answer a = dubList.run(r);
            for (Object o : (List<?>) a.data) {
                @SuppressWarnings("unchecked")
                Map<String, Object> m = (Map<String, Object>) o;
                m.putAll(dubView(m));
                Map<String, Object> master = usersById.get(str(m.get("userId")));
                if (master != null) {
                    Map<String, Object> rim = rimData(master);
                    m.put("fansCount", rim.get("fansCount"));
                    m.put("dubCount", rim.get("dubCount"));
                }
                m.put("isFollow", has("follow", r.uid(), str(m.get("userId"))) ? "0" : "1");
            }
            return a;
        });
        onUser("v1/vshowRim/selectUntopHotDubList", r -> {
            if (!"0".equals(str(r.user.get("topHotDubPermit")))) {
                return Answer.fail(BackendServer.FAIL_STATUS, "没有置顶权限");
            }
            List<Map<String, Object>> out = new ArrayList<>();
            for (Map<String, Object> d : newestFirst(items("dub"))) {
                if (num(d.get("hotDub")) > 0 && !Boolean.TRUE.equals(d.get("isTop"))) {
                    Map<String, Object> m = dubView(d);
                    m.put("isTop", false);
                    out.add(m);
                }
            }
            return page(r, out);
        });
        onUser("v1/vshowRim/userTopHotDub", r -> {
            Map<String, Object> dub = find("dub", "dubId", r.s("dubId"));
            if (dub == null || num(dub.get("hotDub")) == 0 || !"0".equals(str(r.user.get("topHotDubPermit")))) {
                return Answer.fail(BackendServer.FAIL_STATUS, "该作品不能置顶");
            }
            dub.put("isTop", true);
            return Answer.ok(new LinkedHashMap<>());
        });
        // co-dubs with friends (joinType 0): each role given to a friend is an invitation ("dubInvite", its joinId) with
        // dubStatus 0 to dub, 3 locked while the friend dubs it, 4 rejected; the sponsor gives an open or rejected one to
        // another user. The friend finds it in 我的合配; the co-dub's detail lists the invitations.
        Route sponsorSubmit = routes.get("v1/vshowJoin/dubSponsor");
        onUser("v1/vshowJoin/dubSponsor", r -> {
            Answer a = sponsorSubmit.run(r);
            if (a.data instanceof Map && r.p.get("list") instanceof List) {
                for (Object o : (List<?>) r.p.get("list")) {
                    newInvite(str(((Map<?, ?>) a.data).get("sponsorId")), str(((Map<?, ?>) o).get("userId")), str(((Map<?, ?>) o).get("ruleId")));
                }
            }
            return a;
        });
        Route joinInfo = routes.get("v1/vshowJoin/selectDubJoinInfo");
        onUser("v1/vshowJoin/selectDubJoinInfo", r -> {
            Answer a = joinInfo.run(r);
            Map<String, Object> s = find("dubSponsor", "sponsorId", r.s("sponsorId"));
            if (s == null || num(s.get("joinType")) == 1) {
                return a;
            }
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Map<String, Object> i : filter(items("dubInvite"), "sponsorId", r.s("sponsorId"))) {
                Map<String, Object> u = usersById.get(str(i.get("userId")));
                Map<String, Object> rule = find("dubRule", "ruleId", str(i.get("ruleId")));
                if (u != null && rule != null) {
                    Map<String, Object> row = publicUser(u);
                    row.values().removeIf(java.util.Objects::isNull);
                    row.putAll(i);
                    row.put("ruleName", rule.get("ruleName"));
                    row.put("ruleSex", str(rule.get("ruleSex")));
                    row.put("videoId", str(s.get("videoId")));
                    rows.add(row);
                }
            }
            Answer b = page(r, rows);
            b.extra.putAll(a.extra);
            return b;
        });
        Route userJoins = routes.get("v1/vshowJoin/selectpageUserJoin");
        onUser("v1/vshowJoin/selectpageUserJoin", r -> {
            Answer a = userJoins.run(r);
            String uid = r.s("userId").isEmpty() ? r.uid() : r.s("userId");
            if (r.i("pageno", 1) == 1) {
                @SuppressWarnings("unchecked")
                List<Map<String, Object>> rows = (List<Map<String, Object>>) a.data;
                for (Map<String, Object> i : filter(items("dubInvite"), "userId", uid)) {
                    Map<String, Object> s = find("dubSponsor", "sponsorId", str(i.get("sponsorId")));
                    if (s != null) {
                        Map<String, Object> row = sponsorRow(s, uid);
                        row.put("dubStatus", 1);
                        row.put("sponsorUserName", s.get("userName"));
                        rows.add(0, row);
                    }
                }
            }
            return a;
        });
        onUser("v1/vshowJoin/inviteDubJoin", r -> {
            Map<String, Object> s = find("dubSponsor", "sponsorId", r.s("sponsorId"));
            Map<String, Object> old = find("dubInvite", "joinId", r.s("joinId"));
            if (s == null || old == null || !r.s("sponsorId").equals(str(old.get("sponsorId")))) {
                return Answer.fail(BackendServer.NO_RESOURCE_STATUS, "合配已关闭");
            }
            if (!r.uid().equals(str(s.get("userId")))) {
                return Answer.fail(BackendServer.FAIL_STATUS, "只有发起人可以指定合配用户");
            }
            if (!usersById.containsKey(r.s("inviteUserId")) || r.uid().equals(r.s("inviteUserId"))) {
                return Answer.fail(BackendServer.FAIL_STATUS, "不能指定该用户");
            }
            if (num(old.get("dubStatus")) != 0 && num(old.get("dubStatus")) != 4) {
                return Answer.fail(BackendServer.FAIL_STATUS, "该角色正在配音，不能更换");
            }
            items("dubInvite").remove(old);
            Map<String, Object> i = newInvite(r.s("sponsorId"), r.s("inviteUserId"), str(old.get("ruleId")));
            return Answer.ok(Collections.singletonMap("joinId", i.get("joinId")));
        });
        onUser("v1/vshowJoin/lockJoin", r -> inviteStep(r, 0, 3, "该角色不能锁定"));
        onUser("v1/vshowJoin/deblockJoin", r -> inviteStep(r, 3, 0, "该角色未锁定"));
        onUser("v1/vshowJoin/rejectJoin", r -> inviteStep(r, 0, 4, "该邀请不能拒绝"));
        // praise statistics (MyPraisedDataDetailActivity): a praise of a dub, dynamic or music is kept with its time and
        // the author praised; statPraise answers the author's praises per day from beginDate to endDate (type 1 dubs,
        // 2 dynamics, 3 music, 0 all)
        String[][] praised = {{"v1/vshow/dubPraise", "dub", "dubId"}, {"v1/dynamic/dynamicPraise", "dynamic", "dynamicId"},
                {"music/musicPraise", "music", "musicId"}};
        for (String[] p : praised) {
            Route praise = routes.get(p[0]);
            onUser(p[0], r -> {
                Answer a = praise.run(r);
                Map<String, Object> item = find(p[1], p[2], r.s(p[2]));
                if (a.data instanceof Map && item != null) {
                    Map<String, Object> m = new LinkedHashMap<>();
                    m.put("kind", p[1]);
                    m.put("praise", r.uid() + "|" + r.s(p[2]));
                    m.put("authorId", str(item.get("userId")));
                    items("praiseEvent").removeIf(e -> e.get("kind").equals(p[1]) && e.get("praise").equals(m.get("praise")));
                    m.put("time", clock());
                    if (num(((Map<?, ?>) a.data).get("status")) == 1) {
                        items("praiseEvent").add(m);
                    }
                }
                return a;
            });
        }
        onUser("v1/user/statPraise", r -> {
            long begin = epochMs(r.s("beginDate") + " 00:00:00");
            int days = (int) Math.max(0, Math.min(366, (epochMs(r.s("endDate") + " 00:00:00") - begin) / DAY + 1));
            List<Integer> counts = new ArrayList<>(Collections.nCopies(days, 0));
            String kind = new String[]{"", "dub", "dynamic", "music"}[Math.max(0, Math.min(3, r.i("type", 0)))];
            for (Map<String, Object> e : filter(items("praiseEvent"), "authorId", r.uid())) {
                long day = (epochMs(e.get("time")) - begin) / DAY;
                if (epochMs(e.get("time")) >= begin && day < days && (kind.isEmpty() || kind.equals(e.get("kind")))) {
                    counts.set((int) day, counts.get((int) day) + 1);
                }
            }
            return Answer.ok(counts);
        });
        // quick comment phrases: what users write most on dubs, the most used first ("size" of them)
        onUser("v1/vshow/commentDemo", r -> {
            Map<String, Integer> uses = new LinkedHashMap<>();
            for (Map<String, Object> c : newestFirst(items("dubComment"))) {
                String text = str(c.get("commentText")).trim();
                if (!text.isEmpty()) {
                    uses.merge(text, 1, Integer::sum);
                }
            }
            List<String> phrases = new ArrayList<>(uses.keySet());
            phrases.sort((a, b) -> uses.get(b) - uses.get(a));
            return Answer.ok(new ArrayList<>(phrases.subList(0, Math.min(phrases.size(), Math.max(1, r.i("size", 5))))));
        });
        // reporting a comment of a dub or of a dynamic: kept once per user and comment
        onUser("v1/vshow/dubCommentReport", r -> report(r, "dubComment"));
        onUser("v1/dynamic/commentReport", r -> report(r, "dynamicComment"));
        // the background tracks users put up (DubResultActivity 更换背景音乐), each with who put it up; served as audio
        onUser("v1/vshowRim/selectUserDubBgms", r -> {
            List<Map<String, Object>> out = new ArrayList<>();
            for (Map<String, Object> b : newestFirst(items("dubBgm"))) {
                Map<String, Object> m = copy(b);
                Map<String, Object> u = usersById.get(str(b.get("userId")));
                if (u != null) {
                    m.put("userName", u.get("userName"));
                    m.put("headPicture", u.get("headPicture"));
                }
                out.add(m);
            }
            return page(r, out);
        });
    }

    /** One price plan of a course bundle offer. */
    private static Map<String, Object> offerPlan(String logId, int months, double price, double originalPrice) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("logId", logId);
        m.put("months", months);
        m.put("price", price);
        m.put("originalPrice", originalPrice);
        return m;
    }

    // ---------------------------------------------------------------- competition helpers

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> competitionGroups(Map<String, Object> c) {
        Object groups = c.get("groups");
        return groups instanceof List ? (List<Map<String, Object>>) groups : new ArrayList<>();
    }

    /**
     * A competition's work as the app reads it: the show dub it is (its praises), this judge's score ("JuryScore"),
     * the judges' average ("score") and, once the competition has ended, what it won ("prizeAwarded").
     */
    private Map<String, Object> workView(Map<String, Object> w, String uid) {
        Map<String, Object> m = copy(w);
        Object scores = m.remove("scores");
        Map<String, Object> shown = find("dub", "dubId", str(w.get("dubId")));
        if (shown != null) {
            m.put("praiseCount", shown.get("praiseCount"));
        }
        m.put("JuryScore", scores instanceof Map ? str(((Map<?, ?>) scores).get(uid)) : "");
        Map<String, Object> c = find("competition", "competitionId", str(w.get("competitionId")));
        m.put("prizeAwarded", "");
        if (c != null) {
            for (Map<String, Object> g : competitionGroups(c)) {
                if (str(g.get("groupId")).equals(str(w.get("groupId")))) {
                    for (Map<String, Object> won : winners(c, g, uid)) {
                        if (str(won.get("dubId")).equals(str(w.get("dubId")))) {
                            m.put("prizeAwarded", won.get("prizeAwarded"));
                        }
                    }
                }
            }
        }
        return m;
    }

    /** The works this judge has not scored yet, in the order given. */
    private static List<Map<String, Object>> unscored(List<Map<String, Object>> works, String uid) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> w : works) {
            Object scores = w.get("scores");
            if (!(scores instanceof Map) || !((Map<?, ?>) scores).containsKey(uid)) {
                out.add(w);
            }
        }
        return out;
    }

    /** Ended: closed or finished by its judges ("-1"), or ranked by praises and past its end time. */
    private static boolean ended(Map<String, Object> c) {
        String end = str(c.get("endTime"));
        long endTime = end.isEmpty() ? 0 : (long) Double.parseDouble(end);
        return "-1".equals(str(c.get("status")))
                || ("0".equals(str(c.get("judgeRule"))) && endTime > 0 && endTime < clock());
    }

    /**
     * The winning works of a group once the competition has ended: ranked by the judges' score or by praises (the
     * earlier work first on a tie), the awards in their level order, each to as many works as its count, then the
     * electronic certificates ("电子奖状", medalCount of them) to the works ranked after the awards.
     */
    private List<Map<String, Object>> winners(Map<String, Object> c, Map<String, Object> g, String uid) {
        List<Map<String, Object>> out = new ArrayList<>();
        if (!ended(c)) {
            return out;
        }
        List<Map<String, Object>> works = filter(filter(items("competitionDub"), "competitionId", str(c.get("competitionId"))),
                "groupId", str(g.get("groupId")));
        boolean byJury = "1".equals(str(c.get("judgeRule")));
        List<Map<String, Object>> ranked = new ArrayList<>();
        for (Map<String, Object> w : works) {
            Map<String, Object> m = copy(w);
            m.remove("scores");
            Map<String, Object> shown = find("dub", "dubId", str(w.get("dubId")));
            // a jury's winners show their score: their rows carry no praises
            if (byJury) {
                m.remove("praiseCount");
            } else if (shown != null) {
                m.put("praiseCount", shown.get("praiseCount"));
            }
            ranked.add(m);
        }
        ranked.sort((a, b) -> str(a.get("createTime")).compareTo(str(b.get("createTime"))));
        ranked.sort((a, b) -> byJury ? num(b.get("score")) - num(a.get("score")) : num(b.get("praiseCount")) - num(a.get("praiseCount")));
        List<String> prizes = new ArrayList<>();
        List<Map<String, Object>> awards = new ArrayList<>();
        if (g.get("awards") instanceof List) {
            for (Object a : (List<?>) g.get("awards")) {
                if (a instanceof Map) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> award = (Map<String, Object>) a;
                    awards.add(award);
                }
            }
        }
        awards.sort((a, b) -> num(a.get("awardLevel")) - num(b.get("awardLevel")));
        for (Map<String, Object> a : awards) {
            for (int i = 0; i < num(a.get("awardCount")); i++) {
                prizes.add(str(a.get("awardName")));
            }
        }
        for (int i = 0; i < num(g.get("medalCount")); i++) {
            prizes.add("电子奖状");
        }
        for (int i = 0; i < ranked.size() && i < prizes.size(); i++) {
            ranked.get(i).put("prizeAwarded", prizes.get(i));
            out.add(ranked.get(i));
        }
        return out;
    }

    /** A competition as its detail page reads it: text fields as text, the user's place in it, judges, groups with works. */
    private Map<String, Object> competitionView(Map<String, Object> c, String uid) {
        Map<String, Object> m = copy(c);
        String cid = str(c.get("competitionId"));
        for (String k : new String[]{"status", "judgeRule", "joinType", "joinUserCount", "competitionNo", "createId"}) {
            m.put(k, str(c.get(k)));
        }
        m.put("status", competitionStatus(c));
        m.put("joinType", str(c.get("joinType")).isEmpty() ? "0" : str(c.get("joinType")));
        m.put("dubCountLimit", Math.max(1, num(c.get("dubCountLimit"))));
        m.put("beginTime", (long) Double.parseDouble(str(c.get("beginTime")).isEmpty() ? "0" : str(c.get("beginTime"))));
        m.put("endTime", (long) Double.parseDouble(str(c.get("endTime")).isEmpty() ? "0" : str(c.get("endTime"))));
        m.put("currentTime", clock());
        m.put("joinIden", has("join:competition", uid, cid) ? "0" : "-1");
        boolean jury = false;
        List<Map<String, Object>> jurys = new ArrayList<>();
        for (Map<String, Object> j : filter(items("competitionJury"), "competitionId", cid)) {
            if ("0".equals(str(j.get("status")))) {
                jurys.add(copy(j));
                jury |= uid.equals(str(j.get("userId")));
            }
        }
        m.put("juryIden", jury ? "0" : "-1");
        m.put("jurys", jurys);
        List<Map<String, Object>> dubs = filter(newestFirst(items("competitionDub")), "competitionId", cid);
        m.put("userSubmitDubCount", filter(dubs, "userId", uid).size());
        m.put("totalCount", dubs.size());
        m.put("judgeCount", dubs.size() - unscored(dubs, uid).size());
        List<Map<String, Object>> groups = new ArrayList<>();
        for (Map<String, Object> g : competitionGroups(c)) {
            Map<String, Object> group = copy(g);
            List<Map<String, Object>> groupDubs = new ArrayList<>();
            for (Map<String, Object> d : filter(dubs, "groupId", str(g.get("groupId")))) {
                groupDubs.add(workView(d, uid));
            }
            group.put("dubs", groupDubs);
            group.put("medalCount", str(g.get("medalCount")));
            groups.add(group);
        }
        m.put("groups", groups);
        return m;
    }

    /** The albums to review: all of them ("setStatus" "1" once the user claimed one), or only the claimed ones. */
    private List<Map<String, Object>> auditSets(String uid, boolean claimedOnly) {
        List<Map<String, Object>> out = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (Map<String, Object> v : items("video")) {
            String setId = str(v.get("setId"));
            if (setId.isEmpty() || !seen.add(setId)) {
                continue;
            }
            boolean claimed = has("audit:set", uid, setId);
            if (claimedOnly && !claimed) {
                continue;
            }
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("setId", setId);
            m.put("setName", v.get("setName") != null ? v.get("setName") : v.get("videoName"));
            m.put("coverPath", v.get("coverPath"));
            m.put("setStatus", claimed ? "1" : "-1");
            out.add(m);
        }
        return out;
    }

    // ---------------------------------------------------------------- account helpers

    private Answer sendSms(String phone) {
        if (phone.isEmpty()) {
            return Answer.fail(BackendServer.FAIL_STATUS, "请填写手机号");
        }
        smsCodes.put(phone, String.format(Locale.ROOT, "%04d", random.nextInt(10000)));
        return Answer.ok(new LinkedHashMap<>());
    }

    private Map<String, Object> findUser(String name) {
        if (name == null || name.isEmpty()) {
            return null;
        }
        for (Map<String, Object> u : usersById.values()) {
            if (name.equals(u.get("phone")) || name.equals(u.get("userName")) || name.equals(u.get("email"))) {
                return u;
            }
        }
        return null;
    }

    private Map<String, Object> newUser(String userName, String phone) {
        Map<String, Object> u = new LinkedHashMap<>();
        u.put("userId", String.valueOf(nextId++));
        u.put("userName", userName);
        u.put("phone", phone);
        u.put("email", "");
        u.put("headPicture", "/Image/head/default.png");
        u.put("bgImage", "");
        u.put("signature", "");
        u.put("sex", "0");
        u.put("userLevel", 1);
        u.put("levelIcon", "/Image/level/1.png");
        u.put("identity", "normal");
        u.put("createTime", now());
        usersById.put(String.valueOf(u.get("userId")), u);
        return u;
    }

    private String issueToken(Map<String, Object> u) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, String.valueOf(u.get("userId")));
        return token;
    }

    private Map<String, Object> loginData(Map<String, Object> u, String token) {
        Map<String, Object> m = new LinkedHashMap<>(u);
        m.put("userToken", token);
        m.put("tokenExpire", System.currentTimeMillis() + 30 * DAY);
        m.put("buyVip", "0");
        // "0": the account has a login password (the settings show "change password"), "1": it has none
        m.put("pwdIden", passwords.containsKey(String.valueOf(u.get("userId"))) ? "0" : "1");
        m.put("rongCloudToken", "");
        m.put("userSig", "");
        m.put("faceSurround", str(u.get("faceSurround")));
        m.put("timberAuthenticate", u.containsKey("timbreIdentify") ? 1 : 0);
        return m;
    }

    /** A user's works of one video, as the group task screens list them (createTime in epoch milliseconds). */
    private List<Map<String, Object>> taskWorks(String uid, String videoId) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> d : newestFirst(items("dub"))) {
            if (!uid.isEmpty() && uid.equals(str(d.get("userId"))) && videoId.equals(str(d.get("videoId")))) {
                Map<String, Object> m = copy(d);
                m.put("dubName", d.get("videoName"));
                m.put("dubTitle", d.get("videoName"));
                m.put("dubPicturePath", d.get("coverPath"));
                try {
                    m.put("createTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT)
                            .parse(str(d.get("createTime"))).getTime());
                } catch (java.text.ParseException e) {
                    m.put("createTime", System.currentTimeMillis());
                }
                out.add(m);
            }
        }
        return out;
    }

    /** Group roles as the group screens read them: "0" owner, "2" manager, "1" member, "-1" not in the group. */
    private String groupUserState(String uid, String groupId, Map<String, Object> group) {
        if (group != null && !uid.isEmpty() && uid.equals(str(group.get("groupOwnerId")))) {
            return "0";
        }
        if (has("manager:group", uid, groupId)) {
            return "2";
        }
        return has("member:group", uid, groupId) ? "1" : "-1";
    }

    private List<Map<String, Object>> groupMemberRows(String groupId, Map<String, Object> group) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> u : membersOf("member:group", groupId)) {
            String uid = str(u.get("userId"));
            String name = groupUserNames.get(uid + "|" + groupId);
            u.put("groupUserName", name != null ? name : u.get("userName"));
            u.put("groupUserState", groupUserState(uid, groupId, group));
            Long until = gagUntil.get(uid + "|" + groupId);
            if (until != null && until > System.currentTimeMillis()) {
                u.put("gagTime", until);
            }
            rows.add(u);
        }
        return rows;
    }

    /** Users other than the viewer; with a list of timbre ids or interest ids, those that have one of them. */
    private List<Map<String, Object>> planetUsers(Req r, Object timbres, Object interests) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> u : allUsers(r)) {
            Map<String, Object> full = usersById.get(str(u.get("userId")));
            if (str(u.get("userId")).equals(r.uid())
                    || timbres instanceof List && !((List<?>) timbres).contains(str(full.get("timberId")))
                    || interests instanceof List && !((List<?>) interests).contains(str(full.get("interest")))) {
                continue;
            }
            out.add(u);
        }
        return out;
    }

    /** A comment invitation as its screens show it: the dub's video, the inviter, what the star gave. */
    private Map<String, Object> inviteView(Map<String, Object> i) {
        Map<String, Object> m = copy(i);
        Map<String, Object> dub = find("dub", "dubId", str(i.get("dubId")));
        if (dub != null) {
            m.put("videoName", dub.get("videoName"));
            m.put("coverPath", dub.get("coverPath"));
            m.put("filePath", dub.get("videoPath"));
        }
        Map<String, Object> from = usersById.get(str(i.get("createId")));
        Map<String, Object> star = usersById.get(str(i.get("commentUserId")));
        if (from != null) {
            m.put("userName", from.get("userName"));
            m.put("headPicture", from.get("headPicture"));
            m.put("title", from.get("userName") + " 邀请你点评TA的配音作品");
        }
        if (star != null) {
            m.put("commentUserName", star.get("userName"));
            m.put("commentUserHeadPicture", star.get("headPicture"));
        }
        if (num(m.get("commentFileLength")) == 0) {
            m.remove("commentFileLength");
        }
        return m;
    }

    private Map<String, Object> publicUser(Map<String, Object> u) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (String k : new String[]{"userId", "userName", "headPicture", "levelIcon", "signature", "sex",
                "userLevel", "bgImage"}) {
            m.put(k, u.get(k));
        }
        return m;
    }

    private Map<String, Object> rimData(Map<String, Object> u) {
        String uid = String.valueOf(u.get("userId"));
        int fans = 0;
        int follows = 0;
        for (String rel : relation("follow")) {
            String[] ft = rel.split("\\|", 2);
            if (ft[1].equals(uid)) {
                fans++;
            }
            if (ft[0].equals(uid)) {
                follows++;
            }
        }
        int dubs = filter(items("dub"), "userId", uid).size();
        int praise = praiseOf("dub", uid);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("fansCount", fans);
        m.put("followCount", follows);
        // the names the personal centre reads
        m.put("fans", fans);
        m.put("follow", follows);
        m.put("user_level", num(u.get("userLevel")));
        m.put("focusCount", follows);
        m.put("dubCount", dubs);
        m.put("dubPraiseCount", praise);
        // the praises the user's dynamics and songs were given, kept on them as on the dubs; praiseCount all of them
        int dynamicPraise = praiseOf("dynamic", uid);
        int musicPraise = praiseOf("music", uid);
        m.put("dynamicPraiseCount", dynamicPraise);
        m.put("musicPraiseCount", musicPraise);
        m.put("praiseCount", praise + dynamicPraise + musicPraise);
        m.put("dynamicCount", filter(items("dynamic"), "userId", uid).size());
        List<Map<String, Object>> visits = filter(items("visit"), "userId", uid);
        long today = epochMs(new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date()) + " 00:00:00");
        m.put("visitorCount", visits.size());
        m.put("todayVisitorCount", (int) visits.stream().filter(v -> epochMs(v.get("create_time")) >= today).count());
        m.put("allVisitCount", visits.size());
        m.put("integralCount", 0);
        m.put("dubJoinCount", 0);
        // "0": the user may be invited to comment on dubs (a star); the personal centre shows its row then
        m.put("commentDubPermit", "0".equals(str(u.get("commentDubPermit"))) ? "0" : "1");
        m.put("auditDubPermit", "0".equals(str(u.get("auditDubPermit"))) ? "0" : "1");
        m.put("topHotDubPermit", "0".equals(str(u.get("topHotDubPermit"))) ? "0" : "1");
        return m;
    }

    /** The praises kept on the user's items of this kind. */
    private int praiseOf(String kind, String uid) {
        int praise = 0;
        for (Map<String, Object> item : filter(items(kind), "userId", uid)) {
            praise += num(item.get("praiseCount"));
        }
        return praise;
    }

    private Answer updateUser(Req r, String... keys) {
        for (String k : keys) {
            if (r.p.containsKey(k)) {
                r.user.put(k, r.s(k));
            }
        }
        return Answer.ok(publicUser(r.user));
    }

    private List<Map<String, Object>> allUsers(Req r) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> u : usersById.values()) {
            Map<String, Object> m = publicUser(u);
            m.put("isFollow", has("follow", r.uid(), String.valueOf(u.get("userId"))) ? 1 : 0);
            out.add(m);
        }
        return out;
    }

    private List<Map<String, Object>> usersOf(String rel, String uid) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (String x : relation(rel)) {
            String[] ft = x.split("\\|", 2);
            if (ft[0].equals(uid) && usersById.containsKey(ft[1])) {
                out.add(publicUser(usersById.get(ft[1])));
            }
        }
        return out;
    }

    private List<Map<String, Object>> membersOf(String rel, String target) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (String x : relation(rel)) {
            String[] ft = x.split("\\|", 2);
            if (ft[1].equals(target) && usersById.containsKey(ft[0])) {
                out.add(publicUser(usersById.get(ft[0])));
            }
        }
        return out;
    }

    private Map<String, Object> userSettings(String uid) {
        return settings.computeIfAbsent(uid, k -> new LinkedHashMap<>());
    }

    private Answer settingSave(Req r) {
        userSettings(r.uid()).putAll(clean(r.p));
        return Answer.ok(new LinkedHashMap<>(userSettings(r.uid())));
    }

    private static String firstOf(Req r, String... keys) {
        for (String k : keys) {
            if (!r.s(k).isEmpty()) {
                return r.s(k);
            }
        }
        return "";
    }

    /** The speaking samples of the kind (made up on first use), so the speaking pages have something to show. */
    private String speakSamples(String kind) {
        List<Map<String, Object>> list = items(kind);
        if (list.isEmpty()) {
            if ("speakLanguage".equals(kind)) {
                list.add(sample("languageId", "1", "languageName", "英语", "bgImage", "/Image/speak/sample_en.png", "openIden", "0"));
                list.add(sample("languageId", "2", "languageName", "日语", "bgImage", "/Image/speak/sample_ja.png", "openIden", "1"));
            } else if ("speakScene".equals(kind)) {
                list.add(sample("sceneId", "11", "sceneName", "Sample scene: travel", "filePath", "/Image/speak/sample_scene_11.png", "languageId", "1"));
            } else if ("speakTopic".equals(kind)) {
                list.add(sample("topicId", "21", "topicName", "Sample topic: at the airport", "topicTag", "travel", "count", "3",
                        "filePath", "/Image/speak/sample_topic_21.png", "sceneId", "11"));
            } else if ("speakStatement".equals(kind)) {
                list.add(sample("statementId", "31", "topicId", "21", "statementContent", "Where is the gate?", "statementChinese", "登机口在哪里？",
                        "filePath", "/Audio/sample_statement_31.mp3", "fileId", "31"));
                list.add(sample("statementId", "32", "topicId", "21", "statementContent", "Is this seat free?", "statementChinese", "这个座位有人吗？",
                        "filePath", "/Audio/sample_statement_32.mp3", "fileId", "32"));
            }
            seeded.addAll(list);
        }
        return kind;
    }

    /** A statement the user collected carries a collect id above 0, the others 0. */
    @SuppressWarnings("unchecked")
    private void markCollected(Req r, Answer a) {
        for (Object o : (List<Object>) a.data) {
            Map<String, Object> m = (Map<String, Object>) o;
            m.put("collectId", has("collect:statement", r.uid(), str(m.get("statementId"))) ? num(m.get("statementId")) : 0);
        }
    }

    private static Map<String, Object> sample(String... keyValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            m.put(keyValues[i], keyValues[i + 1]);
        }
        return m;
    }

    // ---------------------------------------------------------------- kept things

    private List<Map<String, Object>> items(String kind) {
        return kinds.computeIfAbsent(kind, k -> new ArrayList<>());
    }

    private Set<String> relation(String name) {
        return relations.computeIfAbsent(name, k -> new HashSet<>());
    }

    private boolean has(String rel, String from, String to) {
        return !from.isEmpty() && relation(rel).contains(from + "|" + to);
    }

    private Map<String, Object> find(String kind, String idField, String id) {
        for (Map<String, Object> m : items(kind)) {
            if (id.equals(str(m.get(idField)))) {
                return m;
            }
        }
        return null;
    }

    /** Keeps what the request sends as a new item of the kind, with a new id and its author. */
    private Map<String, Object> add(Req r, String kind, String idField, boolean numericId) {
        Map<String, Object> m = clean(r.p);
        long id = nextId++;
        m.put(idField, numericId ? (Object) id : String.valueOf(id));
        m.put("id", m.get(idField));
        if (r.user != null) {
            m.put("userId", r.uid());
            m.put("createId", r.uid());
            m.put("userName", r.user.get("userName"));
            m.put("headPicture", r.user.get("headPicture"));
            m.put("levelIcon", r.user.get("levelIcon"));
        }
        m.put("createTime", now());
        m.putIfAbsent("praiseCount", 0);
        m.putIfAbsent("commentCount", 0);
        m.putIfAbsent("playCount", 0);
        if (r.file != null) {
            m.put("filePath", storeUpload(r.file));
        }
        items(kind).add(m);
        return m;
    }

    private Answer update(Req r, String kind, String idField) {
        Map<String, Object> m = find(kind, idField, r.s(idField));
        if (m == null) {
            return Answer.fail(BackendServer.NO_RESOURCE_STATUS, "内容不存在");
        }
        m.putAll(clean(r.p));
        return Answer.ok(m);
    }

    private Answer remove(Req r, String kind, String idField) {
        Map<String, Object> m = find(kind, idField, r.s(idField));
        if (m == null) {
            return Answer.fail(BackendServer.NO_RESOURCE_STATUS, "内容不存在");
        }
        Object owner = m.get("userId");
        if (owner != null && !owner.equals(r.uid()) && !r.uid().equals(str(m.get("groupOwnerId")))) {
            return Answer.fail(BackendServer.FAIL_STATUS, "没有权限");
        }
        items(kind).remove(m);
        return Answer.ok(new LinkedHashMap<>());
    }

    private Answer detail(Req r, String kind, String idField) {
        Map<String, Object> m = find(kind, idField, r.s(idField));
        if (m == null) {
            return Answer.fail(BackendServer.NO_RESOURCE_STATUS, "内容不存在");
        }
        return Answer.ok(copy(m));
    }

    private static Map<String, Object> copy(Map<String, Object> m) {
        return new LinkedHashMap<>(m);
    }

    /** A praise/collect/follow: on when it was off and the other way round; the item's counter follows. */
    private Answer toggle(Req r, String rel, String target, String kind, String idField, String counter) {
        if (target.isEmpty()) {
            return Answer.fail(BackendServer.FAIL_STATUS, "参数错误");
        }
        String key = r.uid() + "|" + target;
        boolean on = relation(rel).add(key);
        if (!on) {
            relation(rel).remove(key);
        }
        if (kind != null) {
            bump(kind, idField, target, counter, on ? 1 : -1);
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("status", on ? 1 : 0);
        data.put(counter, kind == null ? (on ? 1 : 0) : num(find(kind, idField, target) == null ? null
                : find(kind, idField, target).get(counter)));
        return Answer.ok(data);
    }

    private Answer relate(Req r, String rel, String target, boolean on) {
        if (on) {
            relation(rel).add(r.uid() + "|" + target);
        } else {
            relation(rel).remove(r.uid() + "|" + target);
        }
        return Answer.ok(new LinkedHashMap<>());
    }

    private Answer join(Req r, String rel, String kind, String idField, String counter) {
        String target = r.s(idField);
        if (find(kind, idField, target) == null) {
            return Answer.fail(BackendServer.NO_RESOURCE_STATUS, "内容不存在");
        }
        if (relation(rel).add(r.uid() + "|" + target)) {
            bump(kind, idField, target, counter, 1);
        }
        return Answer.ok(new LinkedHashMap<>());
    }

    private Answer leave(Req r, String who, String rel, String kind, String idField, String counter) {
        String target = r.s(idField);
        if (relation(rel).remove(who + "|" + target)) {
            bump(kind, idField, target, counter, -1);
        }
        return Answer.ok(new LinkedHashMap<>());
    }

    private void bump(String kind, String idField, String id, String counter, int by) {
        Map<String, Object> m = find(kind, idField, id);
        if (m != null) {
            m.put(counter, Math.max(0, num(m.get(counter)) + by));
        }
    }

    private List<Map<String, Object>> targets(String uid, String rel, String kind, String idField) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> m : items(kind)) {
            if (has(rel, uid, str(m.get(idField)))) {
                out.add(m);
            }
        }
        return out;
    }

    /** A page of the kind's items: exact filters {param, field}, then "contains" filters {param, field}. */
    private Answer list(Req r, String kind, String[][] exact, String[][] like) {
        List<Map<String, Object>> all = newestFirst(items(kind));
        if (exact != null) {
            for (String[] f : exact) {
                String v = r.s(f[0]);
                if (!v.isEmpty() && !v.equals("0") && !v.equals("-1")) {
                    all = filter(all, f[1], v);
                }
            }
        }
        if (like != null) {
            for (String[] f : like) {
                if (!r.s(f[0]).isEmpty()) {
                    all = contains(all, f[1], r.s(f[0]));
                }
            }
        }
        return page(r, all);
    }

    private Answer page(Req r, List<Map<String, Object>> all) {
        int rows = Math.max(1, r.i("pagerows", 20));
        int no = Math.max(1, r.i("pageno", 1));
        int from = Math.min(all.size(), (no - 1) * rows);
        int to = Math.min(all.size(), from + rows);
        List<Map<String, Object>> data = new ArrayList<>();
        for (Map<String, Object> m : all.subList(from, to)) {
            data.add(copy(m));
        }
        Answer a = Answer.ok(data);
        a.extra.put("rowsall", all.size());
        a.extra.put("pagenoall", (all.size() + rows - 1) / rows);
        a.extra.put("pageno", no);
        a.extra.put("pagerows", rows);
        return a;
    }

    private static List<Map<String, Object>> filter(List<Map<String, Object>> in, String field, String value) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> m : in) {
            if (value.equals(str(m.get(field)))) {
                out.add(m);
            }
        }
        return out;
    }

    private static List<Map<String, Object>> contains(List<Map<String, Object>> in, String field, String value) {
        List<Map<String, Object>> out = new ArrayList<>();
        String v = value.toLowerCase(Locale.ROOT);
        for (Map<String, Object> m : in) {
            if (str(m.get(field)).toLowerCase(Locale.ROOT).contains(v)) {
                out.add(m);
            }
        }
        return out;
    }

    /** Items the app added come first (newest first), then the seed entries in their order. */
    private List<Map<String, Object>> newestFirst(List<Map<String, Object>> in) {
        List<Map<String, Object>> added = new ArrayList<>();
        List<Map<String, Object>> fromSeed = new ArrayList<>();
        for (Map<String, Object> m : in) {
            (seeded.contains(m) ? fromSeed : added).add(m);
        }
        Collections.reverse(added);
        added.addAll(fromSeed);
        return added;
    }

    /** Dubs made in the last `days` days (all when 0), most praised first, at most 50. */
    private List<Map<String, Object>> mostPraised(int days) {
        String since = days == 0 ? "" : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT)
                .format(new Date(System.currentTimeMillis() - days * DAY));
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> d : items("dub")) {
            if (str(d.get("createTime")).compareTo(since) >= 0) {
                out.add(copy(d));
            }
        }
        out.sort((a, b) -> num(b.get("praiseCount")) - num(a.get("praiseCount")));
        return firstN(out, 50);
    }

    private static List<Map<String, Object>> firstN(List<Map<String, Object>> in, int n) {
        return new ArrayList<>(in.subList(0, Math.min(n, in.size())));
    }

    /** The request's parameters without the transport fields. */
    private static Map<String, Object> clean(Map<String, Object> p) {
        Map<String, Object> m = new LinkedHashMap<>(p);
        m.remove("token");
        m.remove("currentTime");
        m.remove("pageno");
        m.remove("pagerows");
        return m;
    }

    private static String str(Object o) {
        if (o == null) {
            return "";
        }
        if (o instanceof Double && ((Double) o) == Math.rint((Double) o)) {
            return String.valueOf(((Double) o).longValue());
        }
        return String.valueOf(o);
    }

    private static int num(Object o) {
        try {
            return o == null ? 0 : (int) Double.parseDouble(String.valueOf(o));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date());
    }

    /**
     * The lines the dubbing screen reads (beginTime and endTime in ms, subTitleContent, ruleId, ruleName,
     * subTitleId): the custom subtitle's when infoId names one of the video's, else the video's own; null when
     * infoId names none.
     */
    private List<Map<String, Object>> subtitleLines(String videoId, String infoId) {
        List<Map<String, Object>> out = new ArrayList<>();
        if (infoId.isEmpty() || infoId.equals(videoId)) {
            for (Map<String, Object> line : filter(items("subtitle"), "videoId", videoId)) {
                out.add(copy(line));
            }
            return out;
        }
        Map<String, Object> diy = find("diySubTitle", "infoId", infoId);
        if (diy == null || !videoId.equals(str(diy.get("videoId")))) {
            return null;
        }
        for (Object o : (List<?>) diy.get("list")) {
            Map<?, ?> cue = (Map<?, ?>) o;
            Map<String, Object> rule = find("dubRule", "ruleId", str(cue.get("r")));
            Map<String, Object> line = new LinkedHashMap<>();
            line.put("subTitleId", infoId + "-" + (out.size() + 1));
            line.put("videoId", videoId);
            line.put("beginTime", num(cue.get("b")));
            line.put("endTime", num(cue.get("e")));
            line.put("subTitleContent", str(cue.get("c")));
            line.put("ruleId", str(cue.get("r")));
            line.put("ruleName", rule == null ? "" : str(rule.get("ruleName")));
            out.add(line);
        }
        return out;
    }

    /** The roles of a sponsored dub's video that are neither the sponsor's nor given to a friend. */
    private List<String> openRoles(Map<String, Object> sponsor) {
        List<String> open = new ArrayList<>();
        for (Map<String, Object> rule : filter(items("dubRule"), "videoId", str(sponsor.get("videoId")))) {
            open.add(str(rule.get("ruleId")));
        }
        open.remove(str(sponsor.get("ruleId")));
        if (sponsor.get("list") instanceof List) {
            for (Object o : (List<?>) sponsor.get("list")) {
                open.remove(str(((Map<?, ?>) o).get("ruleId")));
            }
        }
        return open;
    }

    /** The user's join of a sponsored dub, or null. */
    private Map<String, Object> joinOf(Map<String, Object> sponsor, String uid) {
        for (Map<String, Object> j : filter(items("dubJoin"), "sponsorId", str(sponsor.get("sponsorId")))) {
            if (uid.equals(str(j.get("userId")))) {
                return j;
            }
        }
        return null;
    }

    /** A sponsored dub as the co-dub lists show it: the sponsor, the video, joinCount and the viewer's joinId. */
    private Map<String, Object> sponsorRow(Map<String, Object> s, String viewer) {
        Map<String, Object> row = copy(s);
        row.remove("list");
        Map<String, Object> sponsor = usersById.get(str(s.get("userId")));
        if (sponsor != null) {
            row.put("signature", sponsor.get("signature"));
            row.put("sex", sponsor.get("sex"));
        }
        row.put("joinType", num(s.get("joinType")));
        row.put("joinCount", filter(items("dubJoin"), "sponsorId", str(s.get("sponsorId"))).size());
        Map<String, Object> j = joinOf(s, viewer);
        row.put("joinId", j == null ? "" : str(j.get("joinId")));
        return row;
    }

    /** The path part of an address the app sends back (an upload's whole address), as media paths are kept. */
    private static String mediaPath(String address) {
        try {
            String path = new java.net.URI(address).getRawPath();
            return path == null || path.isEmpty() ? address : path;
        } catch (java.net.URISyntaxException e) {
            return address;
        }
    }

    // ---------------------------------------------------------------- files and media

    /** Keeps an uploaded file in app.upload.dir; returns the path it is served under. */
    private String storeUpload(Multipart.FilePart file) {
        String dir = System.getProperty("app.upload.dir");
        if (dir == null || dir.isEmpty()) {
            return "";
        }
        String name = file.fileName == null ? "" : file.fileName;
        int dot = name.lastIndexOf('.');
        String rel = "apiUpload/android/" + UUID.randomUUID().toString().replace("-", "")
                + (dot >= 0 ? name.substring(dot) : "");
        File dest = new File(dir, rel);
        try {
            Files.createDirectories(dest.getParentFile().toPath());
            Files.write(dest.toPath(), file.bytes);
        } catch (IOException e) {
            return "";
        }
        return "/" + rel;
    }

    /** GET of a non-API path: an uploaded file, else a placeholder by the name's extension. */
    Media media(String path) throws IOException {
        String dir = System.getProperty("app.upload.dir");
        if (dir != null && !dir.isEmpty() && !path.contains("..")) {
            File f = new File(dir, path.replaceFirst("^/+", ""));
            if (f.isFile()) {
                return new Media(typeOf(f.getName()), Files.readAllBytes(f.toPath()));
            }
        }
        String ext = path.contains(".") ? path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT) : "";
        switch (ext) {
            case "png":
            case "jpg":
            case "jpeg":
            case "gif":
            case "webp":
            case "bmp":
                return new Media("image/png", placeholderImage(path));
            case "mp3":
                return shipped("placeholder.mp3", "audio/mpeg");
            case "mp4":
            case "m3u8":
                return shipped("placeholder.mp4", "video/mp4");
            case "wav":
            case "aac":
            case "m4a":
            case "pcm":
                return new Media("audio/wav", silentWav());
            case "json":
            case "txt":
            case "lrc":
            case "srt":
                return new Media("text/plain; charset=utf-8", new byte[0]);
            default:
                return null;
        }
    }

    private Media shipped(String name, String type) throws IOException {
        byte[] b = seedBytes("media/" + name);
        return b == null ? null : new Media(type, b);
    }

    private static String typeOf(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        if (n.endsWith(".png")) {
            return "image/png";
        }
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) {
            return "image/jpeg";
        }
        if (n.endsWith(".mp3")) {
            return "audio/mpeg";
        }
        if (n.endsWith(".mp4")) {
            return "video/mp4";
        }
        return "application/octet-stream";
    }

    /** One solid square; the colour comes from the path so different pictures tell apart. */
    private static byte[] placeholderImage(String path) throws IOException {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        int h = path.hashCode();
        int rgb = 0x404040 | (h & 0x3f3f3f) << 2 & 0xffffff;
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) {
                img.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** Half a second of silence, 44100 Hz 16-bit stereo. */
    private static byte[] silentWav() {
        int dataLen = 44100 * 4 / 2;
        byte[] b = new byte[44 + dataLen];
        System.arraycopy("RIFF".getBytes(StandardCharsets.US_ASCII), 0, b, 0, 4);
        le(b, 4, 36 + dataLen, 4);
        System.arraycopy("WAVEfmt ".getBytes(StandardCharsets.US_ASCII), 0, b, 8, 8);
        le(b, 16, 16, 4);
        le(b, 20, 1, 2);
        le(b, 22, 2, 2);
        le(b, 24, 44100, 4);
        le(b, 28, 44100 * 4, 4);
        le(b, 32, 4, 2);
        le(b, 34, 16, 2);
        System.arraycopy("data".getBytes(StandardCharsets.US_ASCII), 0, b, 36, 4);
        le(b, 40, dataLen, 4);
        return b;
    }

    private static void le(byte[] b, int at, int v, int n) {
        for (int i = 0; i < n; i++) {
            b[at + i] = (byte) (v >> (8 * i));
        }
    }

    /** A captcha: four digits drawn as seven-segment figures (no fonts needed). */
    synchronized byte[] captchaImage() throws IOException {
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            code.append(random.nextInt(10));
        }
        captcha = code.toString();
        int[] segs = {0x3f, 0x06, 0x5b, 0x4f, 0x66, 0x6d, 0x7d, 0x07, 0x7f, 0x6f};
        BufferedImage img = new BufferedImage(100, 40, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 40; y++) {
            for (int x = 0; x < 100; x++) {
                img.setRGB(x, y, 0xf0f0f0);
            }
        }
        for (int d = 0; d < 4; d++) {
            int s = segs[captcha.charAt(d) - '0'];
            int x0 = 8 + d * 23;
            int[][] rects = {{x0 + 2, 5, 12, 3}, {x0 + 14, 7, 3, 12}, {x0 + 14, 21, 3, 12}, {x0 + 2, 33, 12, 3},
                    {x0, 21, 3, 12}, {x0, 7, 3, 12}, {x0 + 2, 19, 12, 3}};
            for (int k = 0; k < 7; k++) {
                if ((s >> k & 1) != 0) {
                    int[] rc = rects[k];
                    for (int y = rc[1]; y < rc[1] + rc[3]; y++) {
                        for (int x = rc[0]; x < rc[0] + rc[2]; x++) {
                            img.setRGB(x, y, 0x1a4f8b);
                        }
                    }
                }
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- seed

    /**
     * seed.json (beside this file, made-up entries): {"kinds": {kind: [items]}, "users": [...], "pages": {path: data}}.
     * It is read from the class path when the build puts it there, else from stubs/ under the working folder.
     */
    @SuppressWarnings("unchecked")
    private void loadSeed() {
        byte[] bytes = seedBytes("seed.json");
        if (bytes == null) {
            return;
        }
        Map<String, Object> seed = BackendServer.GSON.fromJson(new String(bytes, StandardCharsets.UTF_8), Map.class);
        Object k = seed.get("kinds");
        if (k instanceof Map) {
            for (Map.Entry<String, Object> e : ((Map<String, Object>) k).entrySet()) {
                List<Map<String, Object>> list = items(e.getKey());
                for (Object o : (List<Object>) e.getValue()) {
                    Map<String, Object> m = new LinkedHashMap<>((Map<String, Object>) o);
                    seeded.add(m);
                    list.add(m);
                }
            }
        }
        Object u = seed.get("users");
        if (u instanceof List) {
            for (Object o : (List<Object>) u) {
                Map<String, Object> m = new LinkedHashMap<>((Map<String, Object>) o);
                Object password = m.remove("password");
                if (password != null) {
                    // a made-up sign-in for a seeded account that tests log in as
                    passwords.put(str(m.get("userId")), BackendServer.md5Hex(str(password)));
                }
                usersById.put(str(m.get("userId")), m);
            }
        }
        Object rels = seed.get("relations");
        if (rels instanceof Map) {
            for (Map.Entry<String, Object> e : ((Map<String, Object>) rels).entrySet()) {
                for (Object x : (List<Object>) e.getValue()) {
                    relation(e.getKey()).add(String.valueOf(x));
                }
            }
        }
        Object pages = seed.get("pages");
        if (pages instanceof Map) {
            seedPages = (Map<String, Object>) pages;
        }
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> seedPage(String path) {
        Object p = seedPages.get(path);
        return p instanceof Map ? (Map<String, Object>) p : new LinkedHashMap<>();
    }

    private byte[] seedBytes(String name) {
        try (InputStream in = Backend.class.getClassLoader() == null ? null
                : Backend.class.getClassLoader().getResourceAsStream(SEED_PATH.replace("seed.json", name))) {
            if (in != null) {
                return BackendServer.readAll(in);
            }
        } catch (IOException ignored) {
            // fall back to the file beside the source
        }
        if (seedDir == null) {
            File d = new File(System.getProperty("user.dir")).getAbsoluteFile();
            while (d != null) {
                File c = new File(d, "stubs/" + SEED_PATH).getParentFile();
                if (c.isDirectory()) {
                    seedDir = c;
                    break;
                }
                d = d.getParentFile();
            }
        }
        if (seedDir == null) {
            return null;
        }
        File f = new File(seedDir, name);
        try {
            return f.isFile() ? Files.readAllBytes(f.toPath()) : null;
        } catch (IOException e) {
            return null;
        }
    }

    // ---------------------------------------------------------------- dynamics, courses, speaking and music

    /**
     * A dynamic as its detail page reads it: the item, whether the viewer follows its author ("follow" "0") and
     * praised or collected it ("0": yes, "1": no), the first page of its comments and who praised it.
     */
    private Answer dynamicInfo(Req r) {
        Answer a = detail(r, "dynamic", "dynamicId");
        if (!(a.data instanceof Map)) {
            return a;
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> d = (Map<String, Object>) a.data;
        String id = r.s("dynamicId");
        d.put("follow", has("follow", r.uid(), str(d.get("userId"))) ? "0" : "1");
        d.put("praiseIden", has("praise:dynamic", r.uid(), id) ? "0" : "1");
        d.put("collectIden", has("collect:dynamic", r.uid(), id) ? "0" : "1");
        List<Map<String, Object>> comments = newestFirst(filter(items("dynamicComment"), "dynamicId", id));
        d.put("commentCount", comments.size());
        d.put("commentPageSize", 15);
        d.put("commentList", firstN(comments, 15));
        List<Map<String, Object>> praises = membersOf("praise:dynamic", id);
        for (Map<String, Object> p : praises) {
            p.put("createId", p.get("userId"));
        }
        d.put("praiseList", praises);
        return a;
    }

    /** The course's trial: its first lesson's video ("videoUrl", "videoId"), the lesson its comments are sent under. */
    private void trialLesson(Map<String, Object> course) {
        List<Map<String, Object>> lessons = filter(items("courseLesson"), "courseId", str(course.get("courseId")));
        if (!lessons.isEmpty()) {
            course.putIfAbsent("videoUrl", lessons.get(0).get("videoUrl"));
            course.putIfAbsent("videoId", lessons.get(0).get("id"));
        }
    }

    synchronized List<Map<String, Object>> sent(String route) {
        return new ArrayList<>(generic.getOrDefault(route, new ArrayList<>()));
    }

    // ---------------------------------------------------------------- competitions: statuses and clock

    /** How far this stand-in's clock runs ahead of the machine's (a test lets days pass with it). */
    static volatile long clockAhead;

    private static long clock() {
        return System.currentTimeMillis() + clockAhead;
    }

    private static long time(Object t) {
        return str(t).isEmpty() ? 0 : (long) Double.parseDouble(str(t));
    }

    /**
     * A competition's status as the app names them, from its state and times: "-1" closed, or ranked by praises and
     * past its end; "-2" judged by a jury and past its end, the judges' scoring still open; else as kept ("3" waiting
     * for its creator to start it, "0" started).
     */
    private static String competitionStatus(Map<String, Object> c) {
        long end = time(c.get("endTime"));
        if ("-1".equals(str(c.get("status"))) || end <= 0 || end >= clock()) {
            return str(c.get("status"));
        }
        return "1".equals(str(c.get("judgeRule"))) ? "-2" : "-1";
    }

    private static List<Map<String, Object>> withStatus(List<Map<String, Object>> competitions) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> c : competitions) {
            Map<String, Object> m = copy(c);
            m.put("status", competitionStatus(c));
            out.add(m);
        }
        return out;
    }

    /** The competition one of whose groups has this id. */
    private Map<String, Object> competitionOfGroup(String groupId) {
        for (Map<String, Object> c : items("competition")) {
            for (Map<String, Object> g : competitionGroups(c)) {
                if (str(g.get("groupId")).equals(groupId)) {
                    return c;
                }
            }
        }
        return null;
    }

    /**
     * A third-party sign-in: the platform's user, as the app sends it under userInfo (its id and name), logs in;
     * the account is made on the first sign-in and kept under the platform's id (the user's field key).
     */
    private Answer platformLogin(Req r, String key, String idField, String nameField) {
        Object info = r.p.get("userInfo");
        String id = info instanceof Map ? str(((Map<?, ?>) info).get(idField)) : "";
        if (id.isEmpty()) {
            return Answer.fail(BackendServer.FAIL_STATUS, "授权信息不完整");
        }
        Map<String, Object> u = null;
        for (Map<String, Object> x : usersById.values()) {
            if (id.equals(x.get(key))) {
                u = x;
            }
        }
        if (u == null) {
            String name = str(((Map<?, ?>) info).get(nameField));
            u = newUser(name.isEmpty() ? id : name, "");
            u.put(key, id);
        }
        return Answer.ok(loginData(u, issueToken(u)));
    }

    /** A member the backend takes in joins the group's IM chat too, as the IM server's REST API adds them. */
    private Answer imMember(Req r, Answer joined) {
        if (BackendServer.SUCCESS_STATUS.equals(joined.status)) {
            ImServerApi.addGroupMember(r.s("groupId"), r.uid(), str(r.user.get("userName")));
        }
        return joined;
    }

    /** Copies of what the backend keeps of one kind (reports, groups ...), oldest first. */
    synchronized List<Map<String, Object>> kept(String kind) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> m : items(kind)) {
            out.add(copy(m));
        }
        return out;
    }

    /** A time kept as "yyyy-MM-dd HH:mm:ss" or as epoch milliseconds, in epoch milliseconds. */
    private static long epochMs(Object time) {
        if (time instanceof Number) {
            return ((Number) time).longValue();
        }
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).parse(str(time)).getTime();
        } catch (java.text.ParseException e) {
            return System.currentTimeMillis();
        }
    }

    /** A recommendation of the target named by the request's idField, waiting for audit. */
    private Map<String, Object> recommendation(Req r, String kind, String idField) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("auditId", String.valueOf(nextId++));
        m.put(idField, r.s(idField));
        m.put("recommenderId", r.uid());
        m.put("recommendDesc", r.s("recommendDesc"));
        m.put("createTime", System.currentTimeMillis());
        m.put("auditStatus", 1);
        items(kind).add(m);
        return m;
    }

    /** The recommendations one user sent (all waiting ones when null), with the dub or user they name. */
    private List<Map<String, Object>> recommendations(String recommenderId, String kind) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> a : newestFirst(items(kind))) {
            Map<String, Object> target = "hotDubAudit".equals(kind) ? find("dub", "dubId", str(a.get("dubId")))
                    : usersById.get(str(a.get("userId")));
            if (target != null && (recommenderId == null ? num(a.get("auditStatus")) == 1 : recommenderId.equals(a.get("recommenderId")))) {
                Map<String, Object> m = "hotDubAudit".equals(kind) ? copy(target) : publicUser(target);
                m.putAll(a);
                out.add(m);
            }
        }
        return out;
    }

    /** A dub as the audit and pin screens show it: its video, file and author. */
    private Map<String, Object> dubView(Map<String, Object> dub) {
        Map<String, Object> m = copy(dub);
        Map<String, Object> author = usersById.get(str(dub.get("userId")));
        if (author != null) {
            m.putAll(publicUser(author));
        }
        m.put("filePath", str(dub.get("videoFilePath")).isEmpty() ? str(dub.get("videoPath")) : str(dub.get("videoFilePath")));
        m.put("createId", str(dub.get("userId")));
        m.values().removeIf(java.util.Objects::isNull);
        return m;
    }

    /** A role of a co-dub given to a user, waiting for their dub. */
    private Map<String, Object> newInvite(String sponsorId, String userId, String ruleId) {
        Map<String, Object> i = new LinkedHashMap<>();
        i.put("joinId", String.valueOf(nextId++));
        i.put("sponsorId", sponsorId);
        i.put("userId", userId);
        i.put("ruleId", ruleId);
        i.put("dubStatus", 0);
        items("dubInvite").add(i);
        return i;
    }

    /** The invited user moves their invitation from one dubStatus to another (kept with "days" on a rejection). */
    private Answer inviteStep(Req r, int from, int to, String refusal) {
        Map<String, Object> i = find("dubInvite", "joinId", r.s("joinId"));
        if (i == null) {
            return Answer.fail(BackendServer.NO_RESOURCE_STATUS, "合配已关闭");
        }
        if (!r.uid().equals(str(i.get("userId")))) {
            return Answer.fail(BackendServer.FAIL_STATUS, "没有权限");
        }
        if (num(i.get("dubStatus")) != from) {
            return Answer.fail(BackendServer.FAIL_STATUS, refusal);
        }
        i.put("dubStatus", to);
        if (!r.s("days").isEmpty()) {
            i.put("days", r.i("days", 0));
        }
        return Answer.ok(new LinkedHashMap<>());
    }

    /** A report of a comment of the kind, kept once per user and comment. */
    private Answer report(Req r, String kind) {
        if (find(kind, "commentId", r.s("commentId")) == null) {
            return Answer.fail(BackendServer.NO_RESOURCE_STATUS, "该评论已被删除");
        }
        String key = kind + "|" + r.s("commentId");
        if (!relation("report").add(r.uid() + "|" + key)) {
            return Answer.fail(BackendServer.FAIL_STATUS, "您已举报过该评论");
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("target", key);
        m.put("userId", r.uid());
        m.put("reportCause", r.s("reportCause"));
        m.put("createTime", System.currentTimeMillis());
        items("commentReport").add(m);
        return Answer.ok(new LinkedHashMap<>());
    }

    // ---------------------------------------------------------------- personal centre and points

    /** A user's points: what the "integralLog" kept earned (integralIden "0") less what it spent ("1"). */
    private int integralOf(String uid) {
        int sum = 0;
        for (Map<String, Object> l : filter(items("integralLog"), "userId", uid)) {
            sum += "1".equals(str(l.get("integralIden"))) ? -num(l.get("count")) : num(l.get("count"));
        }
        return sum;
    }

    /** Spends the points on what is named, kept as spent; null when done, the app's 积分不足 answer when short. */
    private Answer spend(Req r, int price, String useDesc) {
        if (integralOf(r.uid()) < price) {
            return Answer.fail(BackendServer.INSUFFICIENT_INTEGRAL_STATUS, "积分不足");
        }
        Map<String, Object> l = new LinkedHashMap<>();
        l.put("logId", String.valueOf(nextId++));
        l.put("userId", r.uid());
        l.put("integralIden", "1");
        l.put("useDesc", useDesc);
        l.put("count", price);
        l.put("createTime", System.currentTimeMillis());
        items("integralLog").add(l);
        return null;
    }

    /** The personal centre's own counters beside rimData's: the level's name, the collections and the points. */
    private Map<String, Object> ownRimData(Map<String, Object> u) {
        Map<String, Object> m = rimData(u);
        String uid = str(u.get("userId"));
        m.put("levelName", "Lv." + num(u.get("userLevel")));
        int collected = 0;
        for (String rel : new String[]{"collect:video", "collect:statement"}) {
            for (String x : relation(rel)) {
                collected += x.startsWith(uid + "|") ? 1 : 0;
            }
        }
        m.put("collectCount", collected);
        m.put("integralCount", integralOf(uid));
        return m;
    }

    /**
     * The user's timbres as sent ("list" of timberId and bedeckId), each named as the editor names it (the
     * decoration's name before the timbre's) with the timbre's colour; the first one is the user's timberId.
     */
    @SuppressWarnings("unchecked")
    private Answer saveTimbres(Req r) {
        Map<String, Object> known = seedPage("v1/vshowRim/selectTimbers");
        List<Map<String, Object>> timbres = new ArrayList<>();
        for (Object o : r.p.get("list") instanceof List ? (List<Object>) r.p.get("list") : new ArrayList<>()) {
            Map<String, Object> sent = (Map<String, Object>) o;
            Map<String, Object> timber = null;
            Map<String, Object> bedeck = null;
            for (Object t : (List<Object>) known.getOrDefault("timbers", new ArrayList<>())) {
                timber = str(((Map<String, Object>) t).get("timberId")).equals(str(sent.get("timberId"))) ? (Map<String, Object>) t : timber;
            }
            for (Object b : (List<Object>) known.getOrDefault("bedecks", new ArrayList<>())) {
                bedeck = str(((Map<String, Object>) b).get("bedeckId")).equals(str(sent.get("bedeckId"))) ? (Map<String, Object>) b : bedeck;
            }
            if (timber == null) {
                return Answer.fail(BackendServer.FAIL_STATUS, "音色不存在");
            }
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("timberId", str(sent.get("timberId")));
            m.put("bedeckId", str(sent.get("bedeckId")));
            m.put("timberName", (bedeck == null ? "" : str(bedeck.get("bedeckName"))) + str(timber.get("timberName")));
            m.put("color", timber.get("color"));
            timbres.add(m);
        }
        r.user.put("timbers", timbres);
        if (!timbres.isEmpty()) {
            r.user.put("timberId", timbres.get(0).get("timberId"));
        }
        return Answer.ok(publicUser(r.user));
    }

    /** Binds the phone the SMS code was sent to (bindPhone also sets the password sent with it). */
    private Answer bindPhone(Req r) {
        String phone = r.s("phone");
        String code = smsCodes.get(phone);
        if (code == null || !code.equals(r.s("vcode"))) {
            return Answer.fail(BackendServer.FAIL_STATUS, "验证码错误");
        }
        Map<String, Object> other = findUser(phone);
        if (other != null && other != r.user) {
            return Answer.fail(BackendServer.FAIL_STATUS, "该手机号已绑定其他账号");
        }
        smsCodes.remove(phone);
        if (!r.s("password").isEmpty()) {
            passwords.put(r.uid(), BackendServer.md5Hex(r.s("password")));
        }
        return updateUser(r, "phone");
    }

    /**
     * A timbre identification from what the account keeps: its timbres (as chosen on the home page, else its
     * timberId) weighted by order as the main one and those around it, the roles of its sex as the best roles, and
     * values out of ten from its praise, fans and dubs.
     */
    @SuppressWarnings("unchecked")
    private Map<String, Object> identifyTimbre(Map<String, Object> u) {
        String uid = str(u.get("userId"));
        List<Map<String, Object>> timbres = new ArrayList<>((List<Map<String, Object>>) u.getOrDefault("timbers", new ArrayList<>()));
        for (Object t : (List<Object>) seedPage("v1/vshowRim/selectTimbers").getOrDefault("timbers", new ArrayList<>())) {
            if (timbres.isEmpty() && str(((Map<String, Object>) t).get("timberId")).equals(str(u.get("timberId")))) {
                timbres.add((Map<String, Object>) t);
            }
        }
        int weights = timbres.size() * (timbres.size() + 1) / 2;
        List<Map<String, Object>> ranked = new ArrayList<>();
        for (int i = 0; i < timbres.size(); i++) {
            Map<String, Object> m = copy(timbres.get(i));
            m.put("ratio", Math.round(100.0 * (timbres.size() - i) / weights) + "%");
            ranked.add(m);
        }
        Map<String, Object> rim = rimData(u);
        Map<String, Object> result = new LinkedHashMap<>();
        if (!ranked.isEmpty()) {
            result.put("timber", ranked.remove(0));
        }
        result.put("rimTimbers", ranked);
        String sex = str(u.get("sex"));
        List<String> roles = new ArrayList<>();
        for (Map<String, Object> rule : items("dubRule")) {
            String ruleSex = str(rule.get("ruleSex"));
            if (!sex.equals("1") && !sex.equals("2") || sex.equals("1") == ruleSex.equals("1")) {
                roles.add(str(rule.get("ruleName")));
            }
        }
        result.put("optimumRules", roles);
        result.put("headValue", String.format(Locale.ROOT, "%.1f", Math.min(10, 6 + num(rim.get("praiseCount")) / 10.0)));
        result.put("palValue", String.format(Locale.ROOT, "%.1f", Math.min(10, 6 + num(rim.get("fansCount")) / 2.0)));
        result.put("memorableValue", String.format(Locale.ROOT, "%.1f", Math.min(10, 6 + filter(items("dub"), "userId", uid).size() / 2.0)));
        return result;
    }

    /** Turns the flag of the user's own dub over between "0" (as a dub starts) and "1". */
    private Answer turnOver(Req r, String flag) {
        Map<String, Object> dub = find("dub", "dubId", r.s("dubId"));
        if (dub == null || !r.uid().equals(str(dub.get("userId")))) {
            return Answer.fail(BackendServer.NO_RESOURCE_STATUS, "作品不存在");
        }
        dub.put(flag, "1".equals(str(dub.get(flag))) ? "0" : "1");
        return Answer.ok(Collections.singletonMap(flag, dub.get(flag)));
    }

    /** A user's dubs as the works filter asks: type 1 hot, 2 co-dubs, 3 representative; order 1 most praised, 2 most played. */
    private List<Map<String, Object>> screenDubs(Req r, List<Map<String, Object>> dubs) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> d : dubs) {
            String type = r.s("type");
            if (type.equals("1") && !"hot".equals(str(d.get("productionIden"))) || type.equals("2") && str(d.get("sponsorId")).isEmpty()
                    || type.equals("3") && !"1".equals(str(d.get("representIden")))) {
                continue;
            }
            out.add(d);
        }
        String counter = r.s("order").equals("1") ? "praiseCount" : r.s("order").equals("2") ? "playCount" : null;
        if (counter != null) {
            out.sort((a, b) -> num(b.get(counter)) - num(a.get(counter)));
        }
        return out;
    }

    /** The videos the user dubbed, the latest dubbed first, as 常用视频 lists them (name, id, type "video"). */
    private List<Map<String, Object>> dubbedVideos(String uid) {
        List<Map<String, Object>> out = new ArrayList<>();
        Set<String> listed = new HashSet<>();
        for (Map<String, Object> d : newestFirst(filter(items("dub"), "userId", uid))) {
            Map<String, Object> video = find("video", "videoId", str(d.get("videoId")));
            if (video != null && listed.add(str(video.get("videoId")))) {
                Map<String, Object> m = copy(video);
                m.put("name", video.get("videoName"));
                m.put("id", video.get("videoId"));
                m.put("type", "video");
                out.add(m);
            }
        }
        return out;
    }

    /** The video's published dubs, most praised first (the newest first among equals), as a rank row shows them. */
    private List<Map<String, Object>> videoRank(String videoId) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> d : newestFirst(filter(items("dub"), "videoId", videoId))) {
            out.add(dubView(d));
        }
        out.sort((a, b) -> num(b.get("praiseCount")) - num(a.get("praiseCount")));
        return out;
    }

    /** The user's own portrait pendant of this decorateId, or null. */
    private Map<String, Object> pendantOf(String uid, String decorateId) {
        List<Map<String, Object>> own = filter(filter(items("userFaceSurround"), "userId", uid), "decorateId", decorateId);
        return own.isEmpty() ? null : own.get(0);
    }

    /** The pendant becomes the owner's for the months bought (added to what is left of it), and the exchange is kept. */
    private void givePendant(Req r, Map<String, Object> owner, Map<String, Object> pendant, int months) {
        String ownerId = str(owner.get("userId"));
        Map<String, Object> own = pendantOf(ownerId, str(pendant.get("decorateId")));
        if (own == null) {
            own = copy(pendant);
            own.remove("prices");
            own.put("userId", ownerId);
            own.put("useIden", "1");
            own.put("expireTime", System.currentTimeMillis());
            items("userFaceSurround").add(own);
        }
        long from = Math.max(System.currentTimeMillis(), ((Number) own.get("expireTime")).longValue());
        own.put("expireTime", from + months * 30 * DAY);
        Map<String, Object> log = new LinkedHashMap<>();
        log.put("logId", String.valueOf(nextId++));
        log.put("userId", r.uid());
        log.put("recordType", owner == r.user ? "0" : "1");
        log.put("decoratePropName", pendant.get("decoratePropName"));
        log.put("giveUserNo", owner == r.user ? "" : ownerId);
        log.put("giveUserName", owner == r.user ? "" : owner.get("userName"));
        log.put("giveRemark", r.s("giveRemark"));
        log.put("createTime", System.currentTimeMillis());
        items("faceSurroundLog").add(log);
    }

    /** Adds the user named to this blacklist of the user's, keeping when. */
    private Answer blacklist(Req r, String rel) {
        blacklistTimes.put(rel + "|" + r.uid() + "|" + r.s("userId"), System.currentTimeMillis());
        return relate(r, rel, r.s("userId"), true);
    }

    /** The people on this blacklist of the user's, each with the time it was added (createTime, epoch ms). */
    private List<Map<String, Object>> blacklisted(Req r, String rel) {
        List<Map<String, Object>> out = usersOf(rel, r.uid());
        for (Map<String, Object> m : out) {
            m.put("createTime", blacklistTimes.getOrDefault(rel + "|" + r.uid() + "|" + m.get("userId"), System.currentTimeMillis()));
        }
        return out;
    }
}
