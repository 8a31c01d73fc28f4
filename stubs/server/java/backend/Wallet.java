/*
 * Part of the backend replacement (see Backend): each account's balance and what its package
 * allows, and the settings of the payment methods and of calls (seed "wallet").
 */
package backend;

import java.util.LinkedHashMap;
import java.util.Map;

class Wallet {

    static void register(Backend b) {
        Store store = b.store;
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
    }
}
