/*
 * An immutable record of one store's head office id, id, names and link, with equality and hashing
 * based on id alone.
 */
package com.solretia.mobi2goprinter.solretia;

/**
 * A store of the account. Equal by id, so a store parsed again from the server is the same store in
 * POLLING_LOCATION_LIST.
 */
public class SolreTiaLocation {

    private final int headOfficeId;
    private final int id;
    private final String name;
    private final String displayName;
    private final String href;

    public SolreTiaLocation(int headOfficeId, int id, String name, String displayName, String href) {
        this.headOfficeId = headOfficeId;
        this.id = id;
        this.name = name;
        this.displayName = displayName;
        this.href = href;
    }

    public int getHeadOfficeId() {
        return headOfficeId;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getHref() {
        return href;
    }

    @Override
    public boolean equals(Object o) {
        // headOfficeId, name, displayName and href play no part here. Two instances with id 7
        // match even if their names differ, and hashCode returns the same id so that equal objects
        // land in the same hash bucket.
        return o instanceof SolreTiaLocation && ((SolreTiaLocation) o).id == id;
    }

    @Override
    public int hashCode() {
        return id;
    }

    @Override
    public String toString() {
        return "SolreTiaLocation{id=" + id + ", headOfficeId=" + headOfficeId + ", name=" + name + "}";
    }
}
