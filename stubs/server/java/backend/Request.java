/*
 * Part of the backend replacement (see Backend): one call's JSON body, read leniently, since the
 * app sends numbers both as numbers and as text.
 */
package backend;

import java.util.Map;

public class Request {

    final Backend backend;
    final Map<String, Object> fields;

    Request(Backend backend, Map<String, Object> fields) {
        this.backend = backend;
        this.fields = fields;
    }

    /** The field as text; "" when absent or null. */
    String str(String key) {
        String text = Store.text(fields.get(key));
        return text == null ? "" : text;
    }

    /** The field as a whole number; 0 when absent or not a number. */
    int num(String key) {
        try {
            return (int) Double.parseDouble(str(key));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The signed-in account that sent the call, or null. */
    Map<String, Object> caller() {
        String token = str("token");
        return token.isEmpty() ? null : backend.store.find("accounts", "token", token);
    }
}
