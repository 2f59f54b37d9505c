/*
 * A flat data holder with only public fields and no methods, grouped by type: strings named text,
 * ints named count, longs named stamp, and doubles named amount and measure. Every field keeps
 * Java's default value until code outside the class sets it: null for strings and zero for
 * numbers.
 */
package app.upload.model;

public class MeterRecord {

    /**
     * These string fields stay null until assigned, so code that reads them must handle null.
     */
    public String textA;
    public String textB;
    public String textC;
    public String textD;
    public String textE;
    public String textF;
    public String textL;
    public String textM;
    public String textR;
    public String textm;
    public String textn;
    public String texto;
    public String textp;
    public String textq;
    public String textr;
    public String texts;
    public String textt;
    public String textu;
    public String textv;
    public String textw;
    public String textx;
    public String texty;
    public String textz;

    /**
     * The int fields default to 0, which cannot be told apart from a count that was really set to
     * zero.
     */
    public int countA;

    public int countG;
    public int countH;
    public int countI;
    public int countJ;
    public int countK;
    public int countP;
    public int countQ;
    public int countS;
    public int countT;

    /**
     * stampO is declared apart from the stampB to stampL run, but it is a long like the rest.
     */
    public long stampO;

    public long stampB;
    public long stampC;
    public long stampD;
    public long stampE;
    public long stampF;
    public long stampG;
    public long stampH;
    public long stampI;
    public long stampJ;
    public long stampK;
    public long stampL;

    /**
     * Uppercase and lowercase names are separate fields, so amountA and amounta never share a
     * value; all default to 0.0.
     */
    public double amountA;
    public double amountB;
    public double amountC;
    public double amountD;
    public double amountE;
    public double amountF;

    public double amountG;
    public double amountH;
    public double amountI;
    public double amountJ;
    public double amountK;
    public double amountL;
    public double amountM;
    public double amountN;
    public double amountO;

    public double amounta;
    public double amountb;
    public double amountc;
    public double amountd;
    public double amounte;
    public double amountf;
    public double amountg;
    public double amounth;
    public double amounti;
    public double amountj;
    public double amountk;
    public double amountl;
    public double amountm;
    public double amountn;
    public double amounto;
    public double amountp;
    public double amountq;
    public double amountr;
    public double amounts;
    public double amountt;
    public double amountu;
    public double amountv;
    public double amountw;
    public double amountx;
    public double amounty;
    public double amountz;

    /**
     * The measure fields are doubles too, a group separate from the amount fields.
     */
    public double measureN;
    public double measureP;
    public double measureQ;
    public double measureR;
    public double measureS;
    public double measureT;
    public double measureU;
    public double measureV;
    public double measureW;
    public double measureX;
    public double measureY;
    public double measureZ;
}
