package hr.zalritro.arthur.mirrorlink;

/** A test's own car link of type 3, without a name. */
public class MirrorlinkCarlink extends hr.zalritro.arthur.harman.HarmanCarlink {
    /**
     * An empty name in place of the inherited simple class name.
     */
    @Override public String getLinkName() { return ""; }
}
