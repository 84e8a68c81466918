/*
 * A serializable record of user name, password and zone name; the zone is the only value that can
 * change after construction.
 */
package eu.dorvafen.blulib.rest.model;

import java.io.Serializable;

/**
 * The portal account an upload is made with, and the user's preferred time zone name.
 */
public class AuthData implements Serializable {

    private String uname;
    private String upass;
    private String prefZoneName;

    public AuthData(String uname, String upass) {
        // With two arguments the zone name is empty, not null.
        this(uname, upass, "");
    }

    public AuthData(String uname, String upass, String prefZoneName) {
        this.uname = uname;
        this.upass = upass;
        this.prefZoneName = prefZoneName;
    }

    public String getUname() {
        return uname;
    }

    public String getUpass() {
        return upass;
    }

    public void setPrefZoneName(String prefZoneName) {
        this.prefZoneName = prefZoneName;
    }
}
