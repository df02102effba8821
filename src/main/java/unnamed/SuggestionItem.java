/*
 * Wraps one suggestion string as the query it carries.
 */
package unnamed;

public class SuggestionItem {

    public String query;

    public SuggestionItem(String query) {
        this.query = query;
    }

    public String getQuery() {
        return query;
    }
}
