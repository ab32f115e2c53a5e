package hr.zalritro.arthur.common;

public class ApiRequest
{
    public String title;

    public String url;

    /**
     * Package-private, unlike title and url, so it can only be set from within this package.
     */
    int index;
}
