package com.fenvovel.query.knowledge.address.multifield;

/**
 *
 * ExtendSearchTerm - search term with brand and street roles
 */
public class ExtendSearchTerm extends SearchTerm {

    /**
     * spell check term
     */
    public String spellCheckTerm;


    /**
     * term similarity
     */
    public double similarity;


    /**
     * isPrefix
     */
    public boolean isPrefix;


    /**
     * try Fuzzy
     */
    public boolean tryFuzzy;
    /** the brand and street role */
	public boolean isStreet;
	public boolean isBrand;


    /**
     * copy extendSearchTerm
     * @param term extendSearchTerm
     */
    public ExtendSearchTerm(ExtendSearchTerm term) {
		// Besides what SearchTerm's copy constructor takes, only the street and brand flags are
		// copied. spellCheckTerm, similarity, isPrefix and tryFuzzy start at their defaults.
		super(term);
		this.isStreet = term.isStreet;
		this.isBrand = term.isBrand;
	}

    /**
     * create extendSearchTerm
     * @param text text
     * @param offset off set
     * @param length length
     * @param order order
     * @param originalOrder  originalOrder
     */
    public ExtendSearchTerm(String text, int offset, int length, int order, int originalOrder) {
        super(text, offset, length, order, originalOrder);
    }

    /**
     * clear all role
     */
	public void clearRole() {
		super.clearRole();
		this.isBrand = false;
		this.isStreet = false;
	}

    /**
     * has any role
     * @return true/false
     */
    public boolean hasRole() {
		// Brand and street count as roles here. Callers that need admin roles only use
		// hasAdminRole.
		return super.hasRole() || this.isBrand || this.isStreet;
	}

	/**
	 * Admin roles only. The role identifier uses this to decide whether to try fuzzy matching.
	 */
	public boolean hasAdminRole() {
		return super.hasRole();
	}

    public double getSimilarity() {
        return similarity;
    }

    public void setSimilarity(double similarity) {
        this.similarity = similarity;
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append(super.toString());
        if (this.spellCheckTerm != null) {
            sb.append(", spellcheck=").append(spellCheckTerm);
        }
        //add Brand&Street
        if (this.isBrand) {
            sb.append(", isBrand=true");
        }
        if (this.isStreet) {
            sb.append(", isStreet=true");
        }
        return sb.toString();
    }
}
