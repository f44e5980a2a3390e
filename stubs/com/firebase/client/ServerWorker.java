// Stand-in for the app's server worker, which can't be had: it works off, in this process, the queues that the app writes
// into the database (JobList tasks, star credits with the star lists and rankings, user search, pushes through the push
// delivery stand-in stubs/gcm/GcmServer), on the main thread after the write that queued the work.
package com.firebase.client;

import java.time.Clock;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import gcm.GcmServer;

public final class ServerWorker {
    private static final List<List<String>> QUEUES = Arrays.asList(path("JobList"), path("search/request"), path("AllPush"),
            path("customPush"), path("SendUserPush"));
    private static volatile Clock clock = Clock.systemDefaultZone();

    private ServerWorker() {
    }

    /** The server's clock, which places star credits in a day and week (for tests; resetForTests puts the system clock back). */
    public static void setClock(Clock c) {
        clock = c;
    }

    static void reset() {
        clock = Clock.systemDefaultZone();
    }

    /** Called by Repo.write once the lock is released: a write into a queue has the queues worked off on the main thread. */
    static void written(List<Object[]> ops) {
        for (Object[] op : ops) {
            @SuppressWarnings("unchecked") List<String> p = (List<String>) op[0];
            for (List<String> q : QUEUES) {
                int n = Math.min(p.size(), q.size());
                if (op[1] != null && p.subList(0, n).equals(q.subList(0, n))) {
                    Repo.post(ServerWorker::run);
                    return;
                }
            }
        }
    }

    /** Each queued entry is applied as one change under the database lock, then removed. */
    static void run() {
        synchronized (Repo.LOCK) {
            for (Map.Entry<String, Object> e : children(Repo.get(path("JobList"))).entrySet()) {
                List<Object[]> ops = new ArrayList<>();
                boolean credited = job(map(e.getValue()), ops);
                ops.add(new Object[]{path("JobList/" + e.getKey()), null});
                Repo.write(ops);
                if (credited) rank();
            }
            for (Map.Entry<String, Object> e : children(Repo.get(path("search/request"))).entrySet()) {
                List<Object[]> ops = new ArrayList<>();
                ops.add(new Object[]{path("search/response/" + e.getKey()), Json.toNode(search(map(e.getValue())))});
                ops.add(new Object[]{path("search/request/" + e.getKey()), null});
                Repo.write(ops);
            }
            for (Map.Entry<String, Object> e : children(Repo.get(path("AllPush"))).entrySet()) {
                Map<String, Object> push = map(e.getValue());
                Map<String, Object> message = new HashMap<>();
                message.put("title", push.get("title"));
                message.put("subject", push.get("msg"));
                Set<String> devices = new TreeSet<>(); // a device that several users signed in on gets it once
                for (Object user : children(Repo.get(path("Notification"))).values()) {
                    for (Map.Entry<String, Object> device : children(user).entrySet()) {
                        if (Objects.equals(map(device.getValue()).get("country"), push.get("country"))) devices.add(device.getKey());
                    }
                }
                for (String token : devices) GcmServer.send(token, message);
                remove("AllPush/" + e.getKey());
            }
            for (Map.Entry<String, Object> e : children(Repo.get(path("customPush"))).entrySet()) {
                Map<String, Object> message = new HashMap<>(map(e.getValue()));
                message.remove("recipients");
                message.put("subject", subject(message));
                for (Object uid : children(map(e.getValue()).get("recipients")).values()) sendToUser(uid, message);
                remove("customPush/" + e.getKey());
            }
            for (Map.Entry<String, Object> e : children(Repo.get(path("SendUserPush"))).entrySet()) {
                Map<String, Object> request = map(e.getValue());
                Map<String, Object> message = new HashMap<>();
                message.put("senderUid", request.get("send_uid"));
                message.put("subject", memo(String.valueOf(request.get("memo"))));
                sendToUser(request.get("get_uid"), message);
                remove("SendUserPush/" + e.getKey());
            }
        }
    }

    private static void remove(String queued) {
        List<Object[]> ops = new ArrayList<>();
        ops.add(new Object[]{path(queued), null});
        Repo.write(ops);
    }

    /** To each device registered at Notification/<uid>/<token>. */
    private static void sendToUser(Object uid, Map<String, Object> message) {
        for (Map.Entry<String, Object> device : children(Repo.get(path("Notification/" + uid))).entrySet()) {
            if (device.getValue() instanceof Map) GcmServer.send(device.getKey(), message);
        }
    }

    /** A customPush's text: its "msg"; else by its type: 0 a private broadcast invite, 3 a new post, else the guest book. */
    private static String subject(Map<String, Object> push) {
        Object type = push.get("type");
        if (push.get("msg") != null) return String.valueOf(push.get("msg"));
        if (Long.valueOf(0).equals(type)) return push.get("displayName") + " invites you to a broadcast: " + push.get("displayTitle");
        return push.get("senderDisplayName") + (Long.valueOf(3).equals(type) ? " posted in the feed." : " wrote in the guest book.");
    }

    /** A SendUserPush memo: a text, or {name, msg} as JSON, whose msg is the text. */
    private static String memo(String memo) {
        try {
            return new JSONObject(memo).optString("msg", memo);
        } catch (JSONException notJson) {
            return memo;
        }
    }

    /**
     * One JobList task at its child path: "add" sets the task data there, "modify" changes those fields of an existing node,
     * "delete" removes the node, "increase" adds the numbers to the fields of an existing node, "spending2" credits stars.
     * Returns whether stars were credited.
     */
    private static boolean job(Map<String, Object> job, List<Object[]> ops) {
        List<String> child = Repo.split(String.valueOf(job.get("child")));
        Map<String, Object> data = map(job.get("taskdata"));
        String type = String.valueOf(job.get("type"));
        if (type.equals("add")) {
            ops.add(new Object[]{child, Json.toNode(data)});
        } else if (type.equals("delete")) {
            ops.add(new Object[]{child, null});
        } else if ((type.equals("modify") || type.equals("increase")) && Repo.get(child) != null) {
            for (Map.Entry<String, Object> e : data.entrySet()) {
                List<String> p = Repo.join(child, Collections.singletonList(e.getKey()));
                ops.add(new Object[]{p, type.equals("modify") ? e.getValue() : plus(Repo.get(p), e.getValue())});
            }
        } else if (type.equals("spending2")) {
            return spend(job, data, ops);
        }
        return false;
    }

    /**
     * Stars sent in a broadcast: the sender's sendStarList entry (the task data, with sender and time), and for the
     * broadcaster (brUid) the received stars (user point and totalpoint) and an Obtained entry at the server's time.
     */
    private static boolean spend(Map<String, Object> job, Map<String, Object> data, List<Object[]> ops) {
        Map<String, Object> sent = new TreeMap<>(data);
        sent.putIfAbsent("sendUid", job.get("uid"));
        sent.putIfAbsent("sendTime", job.get("timeStamp"));
        String sender = String.valueOf(sent.get("sendUid"));
        ops.add(new Object[]{path("sendStarList/" + sent.get("sendTime") + "_" + sender), Json.toNode(sent)});
        Object receiver = data.get("brUid");
        Object points = data.get("spPoint");
        if (!(receiver instanceof String) || !(points instanceof Long) || (Long) points <= 0) return false;
        for (String field : new String[]{"point", "totalpoint"}) {
            List<String> p = path("user/" + receiver + "/" + field);
            ops.add(new Object[]{p, plus(Repo.get(p), points)});
        }
        List<String> p = path("Obtained/" + receiver + "/" + clock.millis() + "/" + sender + "/pmPoint");
        ops.add(new Object[]{p, plus(Repo.get(p), points)});
        return true;
    }

    /**
     * ranking/daily, ranking/weekly (from Monday) and ranking/accrue/GLOBAL: the receivers of stars in the server's
     * day, week and all time, by the stars received ({rank}: 1 for the most; equal totals share a rank).
     */
    private static void rank() {
        LocalDate today = LocalDate.now(clock);
        long[] from = {
                today.atStartOfDay(clock.getZone()).toInstant().toEpochMilli(),
                today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)).atStartOfDay(clock.getZone()).toInstant().toEpochMilli(),
                Long.MIN_VALUE};
        Map<String, long[]> totals = new HashMap<>();
        for (Map.Entry<String, Object> receiver : children(Repo.get(path("Obtained"))).entrySet()) {
            long[] sum = new long[3];
            for (Map.Entry<String, Object> time : children(receiver.getValue()).entrySet()) {
                long t = Long.parseLong(time.getKey());
                for (Object sender : children(time.getValue()).values()) {
                    Object points = map(sender).get("pmPoint");
                    for (int i = 0; i < 3; i++) if (t >= from[i] && points instanceof Long) sum[i] += (Long) points;
                }
            }
            totals.put(receiver.getKey(), sum);
        }
        String[] nodes = {"ranking/daily", "ranking/weekly", "ranking/accrue/GLOBAL"};
        List<Object[]> ops = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            Map<String, Object> ranks = new HashMap<>();
            for (Map.Entry<String, long[]> e : totals.entrySet()) {
                if (e.getValue()[i] <= 0) continue;
                long rank = 1;
                for (long[] other : totals.values()) if (other[i] > e.getValue()[i]) rank++;
                ranks.put(e.getKey(), Collections.singletonMap("rank", rank));
            }
            ops.add(new Object[]{path(nodes[i]), Json.toNode(ranks)});
        }
        Repo.write(ops);
    }

    /**
     * A search request as RankingUserSearch writes it: {query: {wildcard: {field: pattern}}, type: node, options: {from,
     * size}}; the answer: {total, hits: [{_id: uid, fields: {like: [the user's like]}}]}, names matched ignoring case.
     */
    private static Map<String, Object> search(Map<String, Object> request) {
        Map<String, Object> wildcard = map(map(request.get("query")).get("wildcard"));
        Map<String, Object> options = map(request.get("options"));
        long from = options.containsKey("from") ? Long.parseLong(String.valueOf(options.get("from"))) : 0;
        long size = options.containsKey("size") ? Long.parseLong(String.valueOf(options.get("size"))) : 10;
        List<Object> hits = new ArrayList<>();
        long total = 0;
        for (Map.Entry<String, Object> field : wildcard.entrySet()) {
            Pattern pattern = wildcardPattern(String.valueOf(field.getValue()));
            for (Map.Entry<String, Object> doc : children(Repo.get(path(String.valueOf(request.get("type"))))).entrySet()) {
                Object value = map(doc.getValue()).get(field.getKey());
                if (!(value instanceof String) || !pattern.matcher((String) value).matches()) continue;
                if (total++ < from || hits.size() >= size) continue;
                Object like = Repo.get(path("user/" + doc.getKey() + "/like"));
                Map<String, Object> hit = new HashMap<>();
                hit.put("_id", doc.getKey());
                hit.put("fields", Collections.singletonMap("like", Collections.singletonList(like == null ? 0L : like)));
                hits.add(hit);
            }
        }
        Map<String, Object> answer = new HashMap<>();
        answer.put("total", total);
        answer.put("hits", hits);
        return answer;
    }

    /** "*" any run of characters, "?" any one, the rest as written. */
    private static Pattern wildcardPattern(String wildcard) {
        StringBuilder regex = new StringBuilder();
        for (char c : wildcard.toCharArray()) {
            regex.append(c == '*' ? ".*" : c == '?' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE | Pattern.DOTALL);
    }

    private static Object plus(Object a, Object b) {
        if (!(b instanceof Number)) return a;
        Number x = a instanceof Number ? (Number) a : 0L;
        if (x instanceof Long && b instanceof Long) return (Long) x + (Long) b;
        return x.doubleValue() + ((Number) b).doubleValue();
    }

    private static List<String> path(String p) {
        return Repo.split(p);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object node) {
        return node instanceof Map ? (Map<String, Object>) node : Collections.<String, Object>emptyMap();
    }

    private static Map<String, Object> children(Object node) {
        return new TreeMap<>(map(node));
    }
}
