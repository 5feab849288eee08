package ag.smaser.trip.filefilter;

public enum ConvertAbility {
    No(-1),
    Yes(0),
    Maybe(1);
    
    private final int m_ability; 

    private ConvertAbility(int ability) {
        m_ability = ability;
    }
    
    /**
     * Returns the integer value of the ability.
     * @return integer value of ability
     */
    public int getAbility() {
        return m_ability;
    }
}
