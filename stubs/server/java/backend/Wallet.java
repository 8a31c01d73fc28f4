/*
 * Part of the backend replacement (see Backend): each account's balance and what its package
 * allows, the settings of the payment methods and of calls (seed "wallet"), the ways of adding
 * funds, the transaction history and the packages (seed-wallet.json: vouchers, packages,
 * transactions).
 *
 * Every movement of money is a row of the table "transactions": {transactionID, loginID, amount,
 * type "debit"/"credit", method, prescriptionID, date}, with the package or policy it paid for
 * where there is one. A voucher credits the balance at once; card, mobile-wallet, wire-transfer
 * and cash-collection requests are only stored as requests.
 *
 * Also the payment gateway's plain stand-in ("Index.jsf", "Confirm.jsf"): the card and
 * mobile-wallet tabs post their form to the gateway that the setting doctorsides.gateway names,
 * whose default is this server. It keeps what is posted to it (table "gatewayPosts") and answers
 * "unpaid", so a payment through the gateway stays unpaid and no run reaches the real gateway.
 */
package backend;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class Wallet {

    static void register(Backend b) {
        Store store = b.store;
        store.load("/seed-wallet.json");

        b.on("getBalanceDetail", r -> {
            Map<String, Object> account = store.find("accounts", "personLoginID", r.str("loginID"));
            if (account == null) return Backend.reply("No such account");
            Map<String, Object> detail = new LinkedHashMap<>(store.<Map<String, Object>>value("wallet"));
            detail.put("balance", account.get("balance"));
            for (String key : new String[]{"noConsultation", "isCorporate", "remainedConsultation"}) {
                detail.put(key, account.containsKey(key) ? account.get(key) : 0L);
            }
            return Backend.data(detail);
        });

        b.on("putEasyPesaRequest", r -> {
            long amount = amount(r);
            if (account(store, r.str("patientID")) == null || amount <= 0) return Backend.reply("Enter a valid amount");
            Map<String, Object> order = new LinkedHashMap<>();
            order.put("patientID", r.str("patientID"));
            order.put("amount", amount);
            order.put("method", r.str("type").equals("OTC_PAYMENT_METHOD") ? "Easy Paisa" : "Credit Card");
            order.put("status", "unpaid");
            order.put("dateCreated", People.now());
            long id = store.insert("easyPaisaRequests", "orderID", order);
            Map<String, Object> reply = Backend.reply("success");
            reply.put("lastId", id);
            reply.put("key", "order-" + id);
            return reply;
        });
        b.on("Index.jsf", r -> gateway(store, r, "Index.jsf"));
        b.on("Confirm.jsf", r -> gateway(store, r, "Confirm.jsf"));

        b.on("insertWireTransferRequest", r -> {
            long amount = amount(r);
            if (account(store, r.str("patientId")) == null || amount <= 0) return Backend.reply("Enter a valid amount");
            Map<String, Object> request = new LinkedHashMap<>();
            request.put("patientID", r.str("patientId"));
            request.put("amount", amount);
            request.put("status", "pending");
            request.put("dateCreated", People.now());
            store.insert("wireTransferRequests", "requestID", request);
            return Backend.reply("success");
        });

        b.on("cashCollectionRequest", r -> {
            long amount = amount(r);
            if (account(store, r.str("patientID")) == null) return Backend.reply("No such account");
            if (amount < 3000 || amount > 10000) {
                return Backend.reply("Amount should be greater than 3,000 PKR and less than 10,000 PKR");
            }
            Map<String, Object> request = new LinkedHashMap<>();
            for (String key : new String[]{"patientID", "name", "address", "number", "dateTime", "comments"}) {
                request.put(key, r.str(key));
            }
            request.put("amount", amount);
            request.put("status", "pending");
            request.put("dateCreated", People.now());
            store.insert("cashCollectionRequests", "requestID", request);
            return Backend.reply("success");
        });

        b.on("checkRADCardStatus", r -> {
            Map<String, Object> account = account(store, r.str("patientID"));
            Map<String, Object> voucher = store.find("vouchers", "cardNumber", r.str("cardNumber"));
            Map<String, Object> reply = Backend.success();
            if (account == null || voucher == null || voucher.get("usedBy") != null) {
                reply.put("cardStatus", -1L);
                return reply;
            }
            long amount = ((Number) voucher.get("amount")).longValue();
            voucher.put("usedBy", account.get("personLoginID"));
            voucher.put("dateUsed", People.now());
            credit(store, account, amount, "Prepaid Card");
            Map<String, Object> push = new LinkedHashMap<>();
            push.put("tag", 35L);
            push.put("easyPesa", 0L);
            push.put("amount", String.valueOf(amount));
            Pushes.send(store, account.get("personLoginID"), push);
            reply.put("cardStatus", 1L);
            reply.put("balance", account.get("balance"));
            return reply;
        });

        b.on("getInputBalanceDetail", r -> {
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Map<String, Object> t : history(store, r, r.str("patientID"), "credit")) {
                String method = (String) t.get("method");
                if (!r.str("method").isEmpty() && !r.str("method").equalsIgnoreCase(method)) continue;
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("transactionID", t.get("transactionID"));
                row.put("dateCreated", t.get("date"));
                row.put("method", method);
                row.put("paymentAmount", t.get("amount"));
                row.put("topUP", t.get("topUP"));
                row.put("requestedAmount", t.containsKey("requestedAmount") ? t.get("requestedAmount") : t.get("amount"));
                rows.add(row);
            }
            return Backend.data(Backend.page(rows, r));
        });

        b.on("getOutputBalanceDetail", r -> Backend.data(Backend.page(withParty(store, r, r.str("patientID"), "debit"), r)));
        b.on("getOutputDoctorDetail", r -> Backend.data(Backend.page(withParty(store, r, r.str("doctorID"), "credit"), r)));

        b.on("getDoctorPaymentHistory", r -> {
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Map<String, Object> t : history(store, r, r.str("doctorID"), "debit")) {
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("transactionID", t.get("transactionID"));
                row.put("dateCreated", t.get("date"));
                row.put("paymentAmount", t.get("amount"));
                row.put("Remarks", t.containsKey("remarks") ? t.get("remarks") : t.get("method"));
                rows.add(row);
            }
            return Backend.data(Backend.page(rows, r));
        });

        b.on("getAllPackages", r -> {
            Map<String, Object> subscription = subscription(store, r.str("patientID"));
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Map<String, Object> pack : store.table("packages")) {
                Map<String, Object> row = new LinkedHashMap<>(pack);
                row.put("subscription", subscription != null && Store.same(subscription.get("pacID"), pack.get("pacID")) ? 1L : 0L);
                rows.add(row);
            }
            return Backend.data(rows);
        });

        b.on("subscribeToPackage", r -> {
            Map<String, Object> account = account(store, r.str("patientID"));
            Map<String, Object> pack = store.find("packages", "pacID", r.str("packageID"));
            if (account == null || pack == null || ((Number) pack.get("canSubscribe")).intValue() != 1) {
                return Backend.reply("This package cannot be subscribed");
            }
            long price = ((Number) pack.get("packageMinPrice")).longValue();
            if (balance(account) < price) {
                Map<String, Object> needed = new LinkedHashMap<>();
                needed.put("balance", account.get("balance"));
                needed.put("packageMinPrice", price);
                return Backend.data(needed);
            }
            Map<String, Object> t = debit(store, account, price, "Package", pack.get("packageName"));
            t.put("packageID", pack.get("pacID"));
            Map<String, Object> subscription = new LinkedHashMap<>();
            subscription.put("loginID", account.get("personLoginID"));
            subscription.put("pacID", pack.get("pacID"));
            subscription.put("date", t.get("date"));
            store.insert("subscriptions", "subscriptionID", subscription);
            account.put("noConsultation", pack.get("consultations"));
            return Backend.success();
        });
    }

    /** The gateway's stand-in: keeps what was posted to it (table "gatewayPosts") and leaves it unpaid. */
    static Map<String, Object> gateway(Store store, Request r, String page) {
        Map<String, Object> post = new LinkedHashMap<>(r.fields);
        post.put("page", page);
        store.table("gatewayPosts").add(post);
        return Backend.reply("unpaid");
    }

    static Map<String, Object> account(Store store, String loginID) {
        return loginID.isEmpty() ? null : store.find("accounts", "personLoginID", loginID);
    }

    static long balance(Map<String, Object> account) {
        return ((Number) account.get("balance")).longValue();
    }

    /** The request's amount in whole rupees; 0 when it is not a number. */
    static long amount(Request r) {
        try {
            return Math.round(Double.parseDouble(r.str("amount")));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The newest subscription of the person, or null. */
    static Map<String, Object> subscription(Store store, String loginID) {
        List<Map<String, Object>> all = store.all("subscriptions", "loginID", loginID);
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }

    static Map<String, Object> credit(Store store, Map<String, Object> account, long amount, String method) {
        account.put("balance", balance(account) + amount);
        return transaction(store, account, amount, "credit", method);
    }

    /** Takes the amount from the balance, records it, and tells the person (push 16) whose charge it is. */
    static Map<String, Object> debit(Store store, Map<String, Object> account, long amount, String method, Object name) {
        account.put("balance", balance(account) - amount);
        Map<String, Object> t = transaction(store, account, amount, "debit", method);
        t.put("name", name);
        Map<String, Object> push = new LinkedHashMap<>();
        push.put("tag", 16L);
        push.put("fee", amount);
        push.put("firstName", name);
        push.put("lastName", "");
        Pushes.send(store, account.get("personLoginID"), push);
        return t;
    }

    private static Map<String, Object> transaction(Store store, Map<String, Object> account, long amount, String type, String method) {
        Map<String, Object> t = new LinkedHashMap<>();
        t.put("loginID", account.get("personLoginID"));
        t.put("amount", amount);
        t.put("type", type);
        t.put("method", method);
        t.put("prescriptionID", 0L);
        t.put("date", People.now());
        store.insert("transactions", "transactionID", t);
        return t;
    }

    /** The person's transactions of one type on the request's date (if any), newest first. */
    static List<Map<String, Object>> history(Store store, Request r, String loginID, String type) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> t : store.all("transactions", "loginID", loginID)) {
            if (type.equals(t.get("type")) && ((String) t.get("date")).startsWith(r.str("date"))) rows.add(t);
        }
        rows.sort(Comparator.comparing((Map<String, Object> t) -> (String) t.get("date")).reversed());
        return rows;
    }

    /**
     * The history rows with the other party of each: the other person of the consultation that was
     * paid for, or "Package" and the package's name, or the name of what else was paid for. The
     * request's name keeps the rows whose party's name contains it.
     */
    static List<Map<String, Object>> withParty(Store store, Request r, String loginID, String type) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> t : history(store, r, loginID, type)) {
            Map<String, Object> c = store.find("consultations", "prescriptionID", t.get("prescriptionID"));
            Map<String, Object> row;
            if (c != null) {
                boolean doctor = Store.same(c.get("prescriptionDoctorID"), loginID);
                row = People.person(store, c.get(doctor ? "prescriptionPatientID" : "prescriptionDoctorID"));
            } else {
                row = new LinkedHashMap<>();
                row.put("personSalutatuion", "Package".equals(t.get("method")) ? "Package" : "");
                row.put("personFirstName", t.get("name"));
                row.put("personLastName", "");
                row.put("personMediaURL", "");
            }
            String name = (row.get("personFirstName") + " " + row.get("personLastName")).toLowerCase();
            if (!name.contains(r.str("name").trim().toLowerCase())) continue;
            row.put("transactionID", t.get("transactionID"));
            row.put("prescriptionID", t.get("prescriptionID"));
            row.put("prescriptionDateCreated", t.get("date"));
            row.put("price", t.get("amount"));
            rows.add(row);
        }
        return rows;
    }
}
