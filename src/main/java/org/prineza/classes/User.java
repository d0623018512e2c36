package org.prineza.classes;

import java.time.LocalDate;

/**
 * A user of the config file; expireDate is yyyy-MM-dd and the user is refused after that day.
 */
public class User {
    public String username;
    public String expireDate;

    public boolean isExpired() {
        // The user stays valid through the expireDate day itself. parse throws on any other
        // format.
        return LocalDate.now().isAfter(LocalDate.parse(expireDate));
    }
}
