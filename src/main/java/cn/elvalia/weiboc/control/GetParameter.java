/*
 * Immutable name/value pair: both parts are set once in the constructor and only read after that.
 */
package cn.elvalia.weiboc.control;

/**
 * One name/value pair of a GET query string (see ElvaliaMBlogControl.encodeParams). The value may
 * be null.
 */
public class GetParameter {

    private String name;
    private String value;

    /**
     * Neither argument is checked, so a null name is kept as given.
     */
    public GetParameter(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
