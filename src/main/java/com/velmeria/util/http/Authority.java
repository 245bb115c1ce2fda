/*
 * Value object for a host, a port and an optional user and password. Equality and hashing cover
 * all four fields, and null fields compare equal to each other.
 */
package com.velmeria.util.http;

public class Authority {
    final String host;
    final int port;
    final String user;
    final String password;

    public Authority(String host, int port) {
        // Leaves user and password null, so toString prints only host:port.
        this(host, port, null, null);
    }
    public Authority(String host, int port, String user, String password) {
        this.host = host;
        this.port = port;
        this.user = user;
        this.password = password;
    }
    @Override public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((host == null) ? 0 : host.hashCode());
        result = prime * result + port;
        result = prime * result + ((user == null) ? 0 : user.hashCode());
        result = prime * result + ((password == null) ? 0 : password.hashCode());
        return result;
    }
    @Override public boolean equals(Object o) {
        if (o instanceof Authority) {
            Authority that = (Authority) o;
            // The == test handles the both-null and same-instance cases before falling back to
            // equals.
            return (this.host == that.host || this.host != null && this.host.equals(that.host))
                && (this.port == that.port)
                && (this.user == that.user || this.user != null && this.user.equals(that.user))
                && (this.password == that.password || this.password != null && this.password.equals(that.password));
        }
        return false;
    }
    @Override public String toString() {
        // Credentials appear only when a user is set, giving user:password@host:port.
        if (user != null) {
            return user + ":" + password + "@" + host + ":" + port;
        } else {
            return host + ":" + port;
        }
    }
}
