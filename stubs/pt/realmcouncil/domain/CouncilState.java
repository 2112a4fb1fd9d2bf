// Stand-in for the realmcouncil companion mod: the council's state, with the mandate in force
// (null when no president is elected).
package pt.realmcouncil.domain;

import java.util.UUID;

public final class CouncilState
{
    public final Mandate mandate;

    public CouncilState(Mandate mandate)
    {
        this.mandate = mandate;
    }

    /** An elected president's mandate: who, under what name, and its times in epoch milliseconds. */
    public static final class Mandate
    {
        public final UUID playerId;
        public final String name;
        public final long beginsAt;
        public final long endsAt;
        public final long claimedAt;

        public Mandate(UUID playerId, String name, long beginsAt, long endsAt, long claimedAt)
        {
            this.playerId = playerId;
            this.name = name;
            this.beginsAt = beginsAt;
            this.endsAt = endsAt;
            this.claimedAt = claimedAt;
        }
    }
}
