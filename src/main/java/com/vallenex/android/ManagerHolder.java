/*
 * Snapshots the managers a session holds at one login, together with that login's data, so they
 * can be passed around as one object. Every field is final and read once in the constructor, so
 * later changes to the session's managers aren't seen here. resync pulls state from another
 * holder's managers into these, one manager at a time, each taking from its own counterpart.
 */
package com.vallenex.android;

import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.UsersDataManager;
import com.vallenex.android.backoffice.configurables.ConfigurationManager;
import com.vallenex.android.backoffice.recommendations.MXRecommendationManager;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.backoffice.tv.EpgDataManager;
import com.vallenex.android.backoffice.vod.VodCategoriesManager;
import com.vallenex.android.backoffice.vod.VodStorefrontManager;
import com.vallenex.android.multiscreen.EasController;
import com.vallenex.android.ppv.Ppv;
import com.vallenex.android.remotescheduler.RecordingsDataManager_v3;

/**
 * The managers of a logged-in session, as a login (ItvSession.home()) hands them out. Managers
 * the service package doesn't offer are null (recommendations, recordings, PRM…).
 */
public class ManagerHolder {
    public final ItvSession itvSession;
    public final ItvSession.LoginData loginData;
    public final ItvEdgeManager edge;
    public final SessionDataManager sessionData;
    public final UsersDataManager users;
    public final ParentalControlManager parental;
    public final SearchDataManager search;
    public final EpgDataManager epg;
    public final VodCategoriesManager vodCategories;
    public final VodStorefrontManager vodStorefrontManager;
    public final RecordingsDataManager_v3 recordings_v3;
    public final MXRecommendationManager recommendations;
    public final ConfigurationManager configManager;
    public final PRMManager prmManager;
    public final Ppv ppvController;
    public final EasController easController;

    public ManagerHolder(ItvSession session, ItvSession.LoginData loginData) {
        this.itvSession = session;
        this.loginData = loginData;
        edge = session.getEdgeManager();
        sessionData = session.getSessionData();
        users = session.getUsers();
        parental = session.getParental();
        search = session.getSearchManager();
        epg = session.getEpg();
        vodCategories = session.getVodCategoriesManager();
        vodStorefrontManager = session.getVodStorefrontManager();
        recordings_v3 = session.getRecordings_v3();
        recommendations = session.getMxRecommendations();
        configManager = session.getConfigurationsManager();
        prmManager = session.getPRM();
        ppvController = session.getPpvController();
        easController = session.getEasController();
    }

    /**
     * Brings these managers up to date with the ones of another login (a resync runs a complete
     * login in a separate session): each manager takes over what it keeps of its counterpart.
     */
    public void resync(ManagerHolder other) {
        // The edge, session data, users and PPV managers are resynced with no null check, so both
        // holders must have them; each other manager runs only when both sides have one.
        edge.resync(other.edge);
        sessionData.resync(other.sessionData);
        users.resync(other.users);
        if (parental != null && other.parental != null) {
            parental.resync(other.parental);
        }
        if (epg != null && other.epg != null) {
            epg.resync(other.epg);
        }
        if (vodStorefrontManager != null && other.vodStorefrontManager != null) {
            vodStorefrontManager.resync(other.vodStorefrontManager);
        }
        if (recordings_v3 != null && other.recordings_v3 != null) {
            recordings_v3.resync(other.recordings_v3);
        }
        if (recommendations != null && other.recommendations != null) {
            recommendations.resync(other.recommendations);
        }
        // Skipped when both holders share the same configuration manager, so it never resyncs from
        // itself.
        if (configManager != null && other.configManager != null && configManager != other.configManager) {
            configManager.resync(other.configManager);
        }
        if (prmManager != null && other.prmManager != null) {
            // The PRM manager is handed the whole other holder rather than just its counterpart.
            prmManager.resync(other);
        }
        ppvController.resync(other.ppvController);
    }
}
