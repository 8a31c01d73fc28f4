/*
 * Part of the backend replacement (see Backend): push messages. The push service itself is not
 * rebuilt: each push that an endpoint would send goes, for every push token the person registered,
 * into the table "pushes" as {loginID, registrationID, data}, where data is the message's data
 * ({"message": <the payload as JSON text>}). A run takes it from there and delivers it.
 */
package backend;

import java.util.LinkedHashMap;
import java.util.Map;

class Pushes {

    static void register(Backend b) {
        Store store = b.store;
        b.on("UpdateRegistrationID", r -> {
            if (r.str("registrationID").isEmpty()) return Backend.reply("No registration id");
            Map<String, Object> caller = r.caller();
            if (caller == null || !Store.same(caller.get("personLoginID"), r.str("loginID"))) return Backend.reply("Not allowed");
            Map<String, Object> registration = store.find("registrations", "registrationID", r.str("registrationID"));
            if (registration == null) {
                registration = new LinkedHashMap<>();
                registration.put("registrationID", r.str("registrationID"));
                store.table("registrations").add(registration);
            }
            registration.put("loginID", r.str("loginID"));
            return Backend.success();
        });
    }

    /** Sends the payload (which carries its "tag") to every device of the person. */
    static void send(Store store, Object loginID, Map<String, Object> payload) {
        for (Map<String, Object> registration : store.all("registrations", "loginID", loginID)) {
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("message", Backend.GSON.toJson(payload));
            Map<String, Object> push = new LinkedHashMap<>();
            push.put("loginID", Store.text(loginID));
            push.put("registrationID", registration.get("registrationID"));
            push.put("data", data);
            store.table("pushes").add(push);
        }
    }
}
