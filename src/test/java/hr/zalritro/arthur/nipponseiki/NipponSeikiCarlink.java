package hr.zalritro.arthur.nipponseiki;

/** A test's own car link that fails on onAppCreate. */
public class NipponSeikiCarlink extends hr.zalritro.arthur.harman.HarmanCarlink {
    /**
     * Throws where the others log, so no appCreate entry is recorded for it.
     */
    @Override public void onAppCreate(android.app.Application a) { throw new IllegalStateException("no head unit"); }
}
