/*
 * Holds six independent boolean flags that start cleared. reset clears all of them, and
 * activateFOnly leaves flagF as the only one set.
 */
package unnamed;

public class FlagSet {
    public boolean flagA;
    public boolean flagB;
    public boolean flagC;
    public boolean flagD;
    public boolean flagE;
    public boolean flagF;

    public FlagSet() {
        reset();
    }

    /**
     * Assigns every flag explicitly, so no earlier flag value survives the call.
     */
    public void activateFOnly() {
        this.flagA = false;
        this.flagB = false;
        this.flagC = false;
        this.flagD = false;
        this.flagE = false;
        this.flagF = true;
    }

    public void reset() {
        this.flagA = false;
        this.flagB = false;
        this.flagC = false;
        this.flagD = false;
        this.flagE = false;
        this.flagF = false;
    }
}
