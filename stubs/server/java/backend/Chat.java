/*
 * Part of the backend replacement (see Backend): chat. A thread joins two people, or a person and
 * support (receiver -11), and is found or created for the pair; its messages are kept in order. A
 * message's "read" mark is its receiver's; deleting a message or a whole thread hides it for the
 * person who deleted it only (table "chatHidden"), and a thread shows in a person's inbox while it
 * has a message that person can see. Support threads stay out of the inbox: no account stands for
 * support to name the row; the live-support button reopens them. Seed threads: seed-chat.json.
 */
package backend;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class Chat {

    static final long SUPPORT = -11;

    static void register(Backend b) {
        Store store = b.store;
        store.load("/seed-chat.json");

        b.on("getChatThreads", r -> {
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Map<String, Object> thread : store.table("chatThreads")) {
                Object other = other(thread, r.str("loginID"));
                if (other == null || store.find("accounts", "personLoginID", other) == null) continue;
                List<Map<String, Object>> messages = visible(store, thread, r.str("loginID"));
                if (messages.isEmpty()) continue;
                Map<String, Object> last = messages.get(0);
                long unread = 0;
                for (Map<String, Object> message : messages) {
                    if (Store.same(message.get("receiverID"), r.str("loginID")) && Store.same(message.get("read"), 0)) unread++;
                }
                Map<String, Object> row = People.person(store, other);
                row.put("threadID", thread.get("threadID"));
                row.put("text", last.get("text"));
                row.put("dateModified", last.get("dateModified"));
                row.put("media", last.get("media"));
                row.put("mediaType", last.get("mediaType"));
                row.put("unread", unread);
                rows.add(row);
            }
            rows.sort(Comparator.comparing((Map<String, Object> row) -> (String) row.get("dateModified")).reversed());
            return Backend.data(Backend.page(rows, r));
        });

        b.on("getChatMessages", r -> {
            Map<String, Object> thread = store.find("chatThreads", "threadID", r.str("threadID"));
            if (thread == null) return Backend.data(new ArrayList<>());
            return messages(store, thread, r);
        });
        b.on("createChatThread", r -> messages(store, thread(store, r.num("party1ID"), r.num("party2ID")), r));
        b.on("createChatThreadAdmin", r -> messages(store, thread(store, r.num("party1ID"), SUPPORT), r));

        b.on("sendChatMessage", r -> {
            long sender = r.num("senderID");
            Map<String, Object> thread = store.find("chatThreads", "threadID", r.str("threadID"));
            if (thread == null || other(thread, sender) == null) thread = thread(store, sender, r.num("receiverID"));
            Object receiver = other(thread, sender);
            if (Directory.blocked(store, sender, receiver) || Directory.blocked(store, receiver, sender)) {
                Map<String, Object> reply = Backend.reply("Blocked");
                reply.put("busy", 3L);
                return reply;
            }
            Map<String, Object> message = new LinkedHashMap<>();
            message.put("threadID", thread.get("threadID"));
            message.put("senderId", sender);
            message.put("receiverID", receiver);
            message.put("text", r.str("text"));
            message.put("media", r.str("media"));
            message.put("mediaType", (long) r.num("mediaType"));
            message.put("dateModified", People.now());
            message.put("read", 0L);
            long id = store.insert("chatMessages", "messageID", message);

            Map<String, Object> push = new LinkedHashMap<>();
            push.put("tag", 7L);
            push.put("test", r.str("text"));
            push.put("salutation", r.str("salutation"));
            push.put("firstName", r.str("firstName"));
            push.put("lastName", r.str("lastName"));
            push.put("personMediaURL", r.str("personMediaURL"));
            push.put("threadID", thread.get("threadID"));
            push.put("messageID", id);
            push.put("senderID", sender);
            push.put("receiverID", receiver);
            Pushes.send(store, receiver, push);
            Map<String, Object> reply = Backend.success();
            reply.put("messageID", id);
            return reply;
        });

        b.on("openChatThread", r -> {
            Map<String, Object> thread = store.find("chatThreads", "threadID", r.str("threadID"));
            if (thread == null) return Backend.reply("No such thread");
            for (Map<String, Object> message : store.all("chatMessages", "threadID", thread.get("threadID"))) {
                if (Store.same(message.get("receiverID"), r.str("watcherID"))) message.put("read", 1L);
            }
            return Backend.success();
        });

        b.on("deleteChatMessage", r -> {
            Map<String, Object> message = store.find("chatMessages", "messageID", r.str("messageID"));
            if (message == null) return Backend.reply("No such message");
            if (other(store.find("chatThreads", "threadID", message.get("threadID")), r.str("personID")) == null) {
                return Backend.reply("No such message");
            }
            hide(store, message, r.num("personID"));
            return Backend.success();
        });

        b.on("deleteChatThread", r -> {
            Map<String, Object> thread = store.find("chatThreads", "threadID", r.str("threadID"));
            if (thread == null || other(thread, r.str("personID")) == null) return Backend.reply("No such thread");
            for (Map<String, Object> message : store.all("chatMessages", "threadID", thread.get("threadID"))) {
                hide(store, message, r.num("personID"));
            }
            return Backend.success();
        });
    }

    /** The thread between the two, created when they have none. */
    static Map<String, Object> thread(Store store, long party1, long party2) {
        for (Map<String, Object> thread : store.table("chatThreads")) {
            if (Store.same(other(thread, party1), party2)) return thread;
        }
        Map<String, Object> thread = new LinkedHashMap<>();
        thread.put("party1ID", party1);
        thread.put("party2ID", party2);
        thread.put("dateCreated", People.now());
        store.insert("chatThreads", "threadID", thread);
        return thread;
    }

    /** The other party of the thread, or null when the person is not in it. */
    static Object other(Map<String, Object> thread, Object person) {
        if (thread == null) return null;
        if (Store.same(thread.get("party1ID"), person)) return thread.get("party2ID");
        if (Store.same(thread.get("party2ID"), person)) return thread.get("party1ID");
        return null;
    }

    /** The page of the thread's messages that the caller sees, newest first. */
    static Map<String, Object> messages(Store store, Map<String, Object> thread, Request r) {
        Map<String, Object> caller = r.caller();
        Object viewer = caller == null ? r.str("loginId") : caller.get("personLoginID");
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> message : visible(store, thread, viewer)) {
            Map<String, Object> row = new LinkedHashMap<>(message);
            row.remove("read");
            rows.add(row);
        }
        return Backend.data(Backend.page(rows, r));
    }

    /** The thread's messages that the person has not deleted, newest first. */
    static List<Map<String, Object>> visible(Store store, Map<String, Object> thread, Object person) {
        List<Map<String, Object>> messages = new ArrayList<>();
        for (Map<String, Object> message : store.all("chatMessages", "threadID", thread.get("threadID"))) {
            if (!hidden(store, message, person)) messages.add(0, message);
        }
        return messages;
    }

    static boolean hidden(Store store, Map<String, Object> message, Object person) {
        for (Map<String, Object> hide : store.all("chatHidden", "messageID", message.get("messageID"))) {
            if (Store.same(hide.get("personID"), person)) return true;
        }
        return false;
    }

    static void hide(Store store, Map<String, Object> message, long person) {
        if (hidden(store, message, person)) return;
        Map<String, Object> hide = new LinkedHashMap<>();
        hide.put("messageID", message.get("messageID"));
        hide.put("personID", person);
        store.table("chatHidden").add(hide);
    }
}
