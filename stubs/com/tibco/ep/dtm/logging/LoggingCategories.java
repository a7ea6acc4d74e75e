/*
 * Stand-in for the runtime's logging categories, which are not part of this project: only the
 * category that the OIDC realm logs under.
 */
package com.tibco.ep.dtm.logging;

/**
 * Logger categories of the runtime.
 */
public final class LoggingCategories {

    /**
     * Categories of the runtime's services; toString() is the logger category name.
     */
    public enum DTM {
        /**
         * security services
         */
        Security("com.tibco.ep.dtm.security");

        private final String category;

        DTM(String category) {
            this.category = category;
        }

        @Override
        public String toString() {
            return category;
        }
    }

    private LoggingCategories() {}
}
