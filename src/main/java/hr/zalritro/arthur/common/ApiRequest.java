package hr.zalritro.arthur.common;

public class ApiRequest
{
    public String uri;

    public String data;

    /**
     * Package-private, unlike uri and data, so it can only be set from within this package.
     */
    int id;
}
