package updatedata;

import app.update.model.UpdateInfo;

/**
 * The update server's answer, handed to UpdateHelper.UpdateCallback.
 */
public class UpdateResult extends UpdateInfo {
}
