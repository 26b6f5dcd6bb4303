/*
 * Defines two ways to run a task, one of which may throw JSONException.
 */
package app.weather.net;

import org.json.JSONException;

public interface Task {

    void executeJson() throws JSONException;

    void execute();
}
