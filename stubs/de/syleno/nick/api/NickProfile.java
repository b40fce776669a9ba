// Stand-in for the nick plugin's profile of a nicked player: only the nick name this project reads.
package de.syleno.nick.api;

public class NickProfile {

    private final String name;

    public NickProfile(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
