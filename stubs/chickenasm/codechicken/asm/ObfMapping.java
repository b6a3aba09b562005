package codechicken.asm;

/**
 * Stand-in for ChickenASM's ObfMapping, which no registry serves, with only the members that the
 * agent uses. The repack module relocates it beside the real libraries. Gson fills the fields from
 * the version metadata bundled in the agent.
 */
public class ObfMapping {

    /**
     * The owner class, slash-separated, such as "net/minecraft/server/dedicated/DedicatedServer".
     */
    public String s_owner;
    public String s_name;
    public String s_desc;
}
