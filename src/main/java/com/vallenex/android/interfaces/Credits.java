package com.vallenex.android.interfaces;

import com.vallenex.android.backoffice.ItvPersonObject;

import java.util.List;

/**
 * Every credit accessor forwards to getCreditsUnit(), which must return a non-null unit.
 */
public interface Credits extends CreditsUnit {

    CreditsUnit getCreditsUnit();

    void setCreditsUnit(CreditsUnit creditsUnit);

    @Override
    default void setHosts(List<ItvPersonObject> hosts) {
        getCreditsUnit().setHosts(hosts);
    }

    @Override
    default void setDirectors(List<ItvPersonObject> directors) {
        getCreditsUnit().setDirectors(directors);
    }

    @Override
    default void setActors(List<ItvPersonObject> actors) {
        getCreditsUnit().setActors(actors);
    }

    @Override
    default void setCastString(String castString) {
        getCreditsUnit().setCastString(castString);
    }

    @Override
    default void setActorString(String actorString) {
        getCreditsUnit().setActorString(actorString);
    }

    @Override
    default void setHostString(String hostString) {
        getCreditsUnit().setHostString(hostString);
    }

    @Override
    default void setDirectorString(String directorString) {
        getCreditsUnit().setDirectorString(directorString);
    }

    /**
     * Returns the name of the director(s).
     * @return Director name
     */
    @Override
    default String getDirector() {
        return getCreditsUnit().getDirector();
    }

    /**
     * Returns a comma separated list of the cast.
     * @return cast members as a comma separated list
     */
    @Override
    default String getCast() {
        return getCreditsUnit().getCast();
    }

    /**
     * Returns a comma separated list of the actors.
     * @return actors as a comma separated list
     */
    @Override
    default String getActors() {
        return getCreditsUnit().getActors();
    }

    /**
     * @return Hosts names as a comma separated list
     */
    @Override
    default String getHosts() {
        return getCreditsUnit().getHosts();
    }

    @Override
    default List<ItvPersonObject> getHostsList() {
        return getCreditsUnit().getHostsList();
    }

    @Override
    default List<ItvPersonObject> getDirectorsList() {
        return getCreditsUnit().getDirectorsList();
    }

    @Override
    default List<ItvPersonObject> getActorsList() {
        return getCreditsUnit().getActorsList();
    }
}
