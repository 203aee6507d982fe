package com.drarenor.athena.service.datastandard;

/**
 * The inner ISV is the platform's own team: it keeps the standard data every tenant may use.
 */
public class DataStandardHelper {
    private static final String INNER_ISV_TEAM_ID = "3";

    public static String getInnerIsvTeamId() {
        return INNER_ISV_TEAM_ID;
    }

    public static boolean isInnerIsv(String teamId) {
        return INNER_ISV_TEAM_ID.equals(teamId);
    }
}
