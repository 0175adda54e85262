/*
 * Holds one server's identity, address and latency, plus an enabled flag fixed at construction;
 * ServerPinger resets and fills the latency in place, and toString shows only the address.
 */
package app.speedtest.hecarim;

public class ServerLatency
{
    private int id;
    private String name;
    private ServerAddress server;
    /**
     * -1 means no measurement yet; ServerPinger stores -2 here when a test fails.
     */
    private long latency;
    private boolean enabled;

    public ServerLatency()
    {
        this.id = -1;
        this.name = "";
        this.server = new ServerAddress();
        this.latency = -1;
        this.enabled = false;
    }

    public ServerLatency(int pId, String pName, ServerAddress pServer, boolean pEnabled)
    {
        this.id = pId;
        this.name = pName;
        this.server = pServer;
        this.latency = -1;
        this.enabled = pEnabled;
    }

    public int getId()
    {
        return this.id;
    }

    public void setLatency(long pLatency)
    {
        this.latency = pLatency;
    }

    public String getName()
    {
        return name;
    }

    /**
     * The first call after a reset turns -1 into 0 before adding, so adding 20 then 30 gives 50; a
     * stored -2 is not treated as empty.
     */
    public void addLatency(long pLatency)
    {
        if (this.latency == -1)
            this.latency = 0;

        this.latency += pLatency;
    }

    public ServerAddress getServer()
    {
        return server;
    }

    public long getLatency()
    {
        return latency;
    }

    public boolean isEnabled()
    {
        return this.enabled;
    }

    public String toString()
    {
        return this.server.toString();
    }
}
