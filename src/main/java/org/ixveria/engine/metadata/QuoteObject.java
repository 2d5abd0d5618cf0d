/*
 * Pairs a job type name with the string that encloses identifiers for it. The encloser is trimmed
 * on construction, and isJobType compares names through Helper.match.
 */
package org.ixveria.engine.metadata;

import org.ixveria.share.Helper;

public class QuoteObject {
    public String jobType = "postgres";
    public String encloserString = "\"";

    public QuoteObject(String job_type, String enclose_string) {
        this.jobType = job_type;
        this.encloserString = enclose_string.trim();
    }

    public boolean isJobType(String job_type) {
        return Helper.match(job_type, this.jobType);
    }
}
