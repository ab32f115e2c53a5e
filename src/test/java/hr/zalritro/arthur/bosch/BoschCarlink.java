package hr.zalritro.arthur.bosch;

/** A test's own car link of type 0. */
public class BoschCarlink extends hr.zalritro.arthur.harman.HarmanCarlink {
}
