package vigo.sdk;

/**
 * Code -1 and a null body mean nothing has been filled in.
 */
public class VigoResponse //this class is just a nice small struct
{
    public int code;
    public byte[] body;

    public VigoResponse()
    {
        this.code = -1;
        this.body = null;
    }
}
