/*
 * Holds the credits of a content item in two forms: lists of person objects per role, and ready
 * display strings. Each form is set and read through its own setter and getter pair.
 */
package com.vallenex.android.interfaces;

import com.vallenex.android.backoffice.ItvPersonObject;

import java.util.List;

/** Cast and crew of a content item. */
public interface CreditsUnit {
    void setHosts(List<ItvPersonObject> hosts);

    void setDirectors(List<ItvPersonObject> directors);

    void setActors(List<ItvPersonObject> actors);

    void setCastString(String castString);

    void setActorString(String actorString);

    void setHostString(String hostString);

    void setDirectorString(String directorString);

    String getDirector();

    String getCast();

    String getActors();

    String getHosts();

    List<ItvPersonObject> getHostsList();

    List<ItvPersonObject> getDirectorsList();

    List<ItvPersonObject> getActorsList();
}
