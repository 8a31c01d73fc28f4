/*
 * Part of the backend replacement (see Backend): the partner insurer's products (seed-insurance.json:
 * the categories of the insurer tab, the plans of each product with the ages it covers, the tax
 * status of ID cards, the policies already sold and how many one ID card may hold) and the purchase
 * of a policy, paid from the balance.
 */
package backend;

import java.time.LocalDate;
import java.time.Period;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class Insurance {

    static void register(Backend b) {
        Store store = b.store;
        store.load("/seed-insurance.json");

        b.on("getallcategories-ji", r -> Backend.data(store.table("insuranceCategories")));

        b.on("getallproducts-ji", r -> {
            Map<String, Object> product = store.find("insuranceProducts", "categoryId", r.str("categoryId"));
            List<Map<String, Object>> tabs = new ArrayList<>();
            Integer age = age(r.str("dob"));
            if (product != null && age != null && age >= ((Number) product.get("minAge")).intValue()
                    && age <= ((Number) product.get("maxAge")).intValue()) {
                for (Map<String, Object> tab : rows(product.get("products"))) {
                    List<Map<String, Object>> groups = new ArrayList<>();
                    for (Map<String, Object> group : rows(tab.get("products"))) {
                        List<Map<String, Object>> plans = new ArrayList<>();
                        for (Map<String, Object> plan : rows(group.get("products"))) {
                            if (r.str("type").isEmpty() || !plan.containsKey("type") || r.str("type").equals(plan.get("type"))) {
                                plans.add(plan);
                            }
                        }
                        Map<String, Object> kept = new LinkedHashMap<>(group);
                        kept.put("products", plans);
                        groups.add(kept);
                    }
                    Map<String, Object> kept = new LinkedHashMap<>(tab);
                    kept.put("products", groups);
                    tabs.add(kept);
                }
            }
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("products", tabs);
            return Backend.data(data);
        });

        b.on("cnicstatus", r -> {
            if (!r.str("cnic").matches("\\d{13}")) return Backend.reply("failed");
            Map<String, Object> known = store.find("cnicStatuses", "cnic", r.str("cnic"));
            Map<String, Object> reply = Backend.success();
            reply.put("cnicStatus", known == null ? "Non-Filer" : known.get("cnicStatus"));
            return reply;
        });

        b.on("requestinsurance-ji", r -> {
            Map<String, Object> account = r.caller();
            Object formData = r.fields.get("formData");
            if (account == null || !(formData instanceof Map)) return Backend.reply("No purchase");
            @SuppressWarnings("unchecked")
            Map<String, Object> form = (Map<String, Object>) formData;
            String cnic = "";
            for (Map<String, Object> customer : rows(form.get("customer_detail"))) {
                if ("Customer".equals(customer.get("type"))) cnic = String.valueOf(customer.get("cnic")).replace("-", "");
            }
            long amount = r.num("totalpayment");
            if (cnic.isEmpty() || amount <= 0) return Backend.reply("No purchase");
            if (store.all("policies", "cnic", cnic).size() >= store.<Number>value("policiesPerCnic").intValue()) {
                return Backend.reply("Policy limit reached for this cnic");
            }
            if (Wallet.balance(account) < amount) return Backend.reply("failed");
            Map<String, Object> t = Wallet.debit(store, account, amount, "Insurance", "Jubilee Insurance");
            Map<String, Object> policy = new LinkedHashMap<>();
            policy.put("loginID", account.get("personLoginID"));
            policy.put("cnic", cnic);
            policy.put("sku", form.get("sku"));
            policy.put("amount", amount);
            policy.put("formData", form);
            policy.put("dateCreated", t.get("date"));
            t.put("policyID", store.insert("policies", "policyID", policy));
            return Backend.success();
        });
    }

    /** Whole years since the date of birth (yyyy-MM-dd), or null when it is not a date. */
    static Integer age(String dob) {
        try {
            return Period.between(LocalDate.parse(dob.length() > 10 ? dob.substring(0, 10) : dob), LocalDate.now()).getYears();
        } catch (RuntimeException e) {
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> rows(Object list) {
        return list instanceof List ? (List<Map<String, Object>>) list : new ArrayList<>();
    }
}
