/*
 * Forwards genre reads and writes to a held GenreUnit and tolerates its absence.
 */
package com.vallenex.android.interfaces;

/** Content with a genre, held in a {@link GenreUnit}. */
public interface Genre extends GenreUnit {
    GenreUnit getGenreUnit();

    void setGenreUnit(GenreUnit unit);

    @Override
    default String getGenre() {
        GenreUnit unit = getGenreUnit();
        return unit == null ? "" : unit.getGenre();
    }

    @Override
    default void setGenre(String genre) {
        GenreUnit unit = getGenreUnit();
        // With no unit the new genre is dropped, so set the unit before the genre.
        if (unit != null) {
            unit.setGenre(genre);
        }
    }
}
