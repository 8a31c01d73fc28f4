/*
 * Part of the backend replacement (see Backend): signing in and up, the account's password,
 * deactivation and a doctor's presence, and what is sent to an e-mail address or a mobile number.
 * Mails and text messages are not delivered; they are kept in the tables "mails" and "sms", where a
 * run can read them.
 */
package backend;

import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Registers named request handlers on the Backend; each lambda reads the request's fields and
 * returns a map built by Backend.success, reply or data. Accounts are rows of the "accounts"
 * table, looked up by the lowercased loginEmail or by personLoginID. Handlers that change an
 * account (password, deactivation, going online) first check that it belongs to the request's
 * caller. Login and both sign-ups hand out the account's token, while publicView strips
 * loginPassword, token and resetKey from what others see. verifyMobileNumber checks a code against
 * the last "sms" row that mobileVerification added for that number.
 */
class Accounts {

    private static final SecureRandom RANDOM = new SecureRandom();

    static void register(Backend b) {
        Store store = b.store;

        b.on("login", r -> {
            Map<String, Object> account = store.find("accounts", "loginEmail", r.str("loginEmail").toLowerCase());
            Map<String, Object> reply = Backend.success();
            if (account == null || !account.get("loginPassword").equals(r.str("loginPassword"))) {
                reply.put("data", new LinkedHashMap<>());
                return reply;
            }
            if (account.get("token") == null) account.put("token", UUID.randomUUID().toString());
            Map<String, Object> data = publicView(account);
            data.put("token", account.get("token"));
            reply.put("data", data);
            reply.put("mobileNumnber", store.value("helpline"));
            return reply;
        });

        b.on("checkEmail", r -> {
            Map<String, Object> account = store.find("accounts", "loginEmail", r.str("email").toLowerCase());
            return account == null ? Backend.success() : Backend.data(publicView(account));
        });

        b.on("SignUpPatient", r -> {
            if (store.find("accounts", "loginEmail", r.str("loginEmail").toLowerCase()) != null) {
                return Backend.reply("Email Already Exists");
            }
            Map<String, Object> account = newAccount(r);
            account.put("personIsPatient", 1L);
            account.put("personAlternativeEmail", r.str("mobileNumber"));
            long id = store.insert("accounts", "personLoginID", account);
            Map<String, Object> reply = Backend.reply("success");
            reply.put("loginID", id);
            reply.put("token", account.get("token"));
            return reply;
        });

        b.on("insertDoctor", r -> {
            if (store.find("accounts", "loginEmail", r.str("loginEmail").toLowerCase()) != null) {
                return Backend.reply("Email Already Exists");
            }
            Map<String, Object> account = newAccount(r);
            account.put("personIsDoctor", 1L);
            account.put("isApproved", 0L);
            for (String key : new String[]{"personSalutatuion", "personMiddleName", "personDOB", "personGender",
                    "personAlternativeEmail"}) {
                account.put(key, r.str(key));
            }
            long id = store.insert("accounts", "personLoginID", account);
            Map<String, Object> reply = Backend.success();
            reply.put("loginID", id);
            reply.put("token", account.get("token"));
            reply.put("mobileNumnber", store.value("helpline"));
            return reply;
        });

        b.on("sendEmail", r -> {
            mail(store, r.str("email"), "Confirm your account",
                    "Dear " + r.str("salutation") + " " + r.str("firstName") + " " + r.str("lastName")
                            + ", please confirm your e-mail address.");
            return Backend.success();
        });

        b.on("sendemailPat", r -> {
            Map<String, Object> account = store.find("accounts", "personLoginID", r.str("ptid"));
            if (account == null) return Backend.reply("No such account");
            mail(store, (String) account.get("loginEmail"), "Confirm your account",
                    "Dear " + account.get("personFirstName") + ", please confirm your e-mail address.");
            return Backend.success();
        });

        b.on("forgetPassword", r -> {
            Map<String, Object> account = store.find("accounts", "loginEmail", r.str("email").toLowerCase());
            if (account == null) return Backend.reply("Email not found");
            account.put("resetKey", UUID.randomUUID().toString());
            mail(store, r.str("email"), "Reset your password", "Your password reset key: " + account.get("resetKey"));
            return Backend.success();
        });

        b.on("resetPassword2", r -> {
            Map<String, Object> account = store.find("accounts", "loginEmail", r.str("email").toLowerCase());
            Map<String, Object> reply = Backend.success();
            if (account == null || account != r.caller() || !account.get("loginPassword").equals(r.str("oldPassword"))) {
                reply.put("last_id", 0L);
                return reply;
            }
            account.put("loginPassword", r.str("password"));
            reply.put("last_id", account.get("personLoginID"));
            return reply;
        });

        b.on("deActivateUser", r -> {
            Map<String, Object> account = r.caller();
            if (account == null || !Store.same(account.get("personLoginID"), r.str("loginId"))) return Backend.reply("Not allowed");
            account.put("deleted", 1L);
            return Backend.reply("success");
        });

        b.on("goOnline", r -> {
            Map<String, Object> doctor = r.caller();
            if (doctor == null || !Store.same(doctor.get("personIsDoctor"), 1)
                    || !Store.same(doctor.get("personLoginID"), r.str("doctorID"))) {
                return Backend.reply("Not allowed");
            }
            doctor.put("isOnline", 1L);
            return Backend.success();
        });

        b.on("getCountryCodes", r -> {
            Map<String, Object> reply = Backend.data(store.value("countryCodes"));
            reply.put("mobileVerification", store.value("mobileVerification"));
            return reply;
        });

        b.on("mobileVerification", r -> {
            String number = r.str("mobileNumber");
            Map<String, Object> reply = Backend.success();
            Map<String, Object> owner = store.find("accounts", "personAlternativeEmail", number);
            if (store.find("blockedNumbers", "mobileNumber", number) != null) {
                reply.put("isBlocked", 1L);
            } else if (owner != null) {
                reply.put("isBlocked", 2L);
                reply.put("email", owner.get("loginEmail"));
            } else {
                Map<String, Object> sms = new LinkedHashMap<>();
                sms.put("mobileNumber", number);
                sms.put("code", String.format("%04d", RANDOM.nextInt(10000)));
                store.table("sms").add(sms);
            }
            return reply;
        });

        b.on("verifyMobileNumber", r -> {
            Map<String, Object> sent = null;
            for (Map<String, Object> sms : store.all("sms", "mobileNumber", r.str("mobileNumber"))) sent = sms;
            return sent != null && sent.get("code").equals(r.str("code")) ? Backend.success() : Backend.reply("Invalid Code");
        });
    }

    private static Map<String, Object> newAccount(Request r) {
        Map<String, Object> account = new LinkedHashMap<>();
        account.put("loginEmail", r.str("loginEmail").toLowerCase());
        account.put("loginPassword", r.str("loginPassword"));
        account.put("personFirstName", r.str("personFirstName"));
        account.put("personLastName", r.str("personLastName"));
        account.put("promoCode", r.str("promoCode"));
        account.put("personIsDoctor", 0L);
        account.put("personIsPatient", 0L);
        account.put("deleted", 0L);
        account.put("balance", 0L);
        account.put("personMediaURL", "");
        account.put("token", UUID.randomUUID().toString());
        return account;
    }

    /** An account as others may see it: everything but its secrets. */
    static Map<String, Object> publicView(Map<String, Object> account) {
        Map<String, Object> view = new LinkedHashMap<>(account);
        view.remove("loginPassword");
        view.remove("token");
        view.remove("resetKey");
        return view;
    }

    private static void mail(Store store, String to, String subject, String text) {
        Map<String, Object> mail = new LinkedHashMap<>();
        mail.put("to", to);
        mail.put("subject", subject);
        mail.put("text", text);
        store.table("mails").add(mail);
    }
}
