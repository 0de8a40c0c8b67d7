package com.bradetro.j2me.fsm;

/**
 * Finite state machine with configurable states, events, and transitions.
 */
public class StateMachine {
    
    /** Transition table: transitions[state][event] = next state */
    private short[][] transitions;
    
    /** Current active state */
    private short current;
    
    /** Designated accepting state */
    private short acceptState;
    
    
    // ===== constructor =====================================================
    
    public StateMachine(short stateCount, short eventCount,
            short initialState, short acceptState) {
        
        // Initialize transition table to self-loops (identity)
        this.transitions = new short[stateCount][eventCount];
        // Every cell starts as a self-loop. An event with no setTransition therefore leaves the
        // state unchanged, and step returns false.
        for (short s = 0; s < stateCount; s++) {
            for (short e = 0; e < eventCount; e++) {
                this.transitions[s][e] = s;
            }
        }
        
        // Neither state is range-checked here. An initial state at or above stateCount throws
        // ArrayIndexOutOfBoundsException on the first step.
        this.current = initialState;
        this.acceptState = acceptState;
    }
    
    
    // ===== access ==========================================================
    
    /**
     * Get the current active state.
     */
    public final short getCurrent() {
        return current;
    }
    
    /**
     * Check if the machine is in the accepting state.
     */
    public final boolean isAccepting() {
        return current == acceptState;
    }
    
    
    // ===== configuration ===================================================
    
    /**
     * Define a state transition.
     * @param from  source state
     * @param evt   event index
     * @param to    destination state
     */
    public final void setTransition(short from, short evt, short to) {
        // from must be below stateCount and evt below eventCount, or this throws
        // ArrayIndexOutOfBoundsException.
        transitions[from][evt] = to;
    }
    
    
    // ===== execution ========================================================
    
    /**
     * Execute one step of the automaton. Returns true if the machine moved
     * to a new state.
     */
    public final boolean step(short evt) {
        short prev = current;
        // A transition back into the same state, explicit or default, reports false.
        current = transitions[current][evt];
        return prev != current;
    }
}
