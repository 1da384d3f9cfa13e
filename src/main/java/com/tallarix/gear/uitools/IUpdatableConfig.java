package com.tallarix.gear.uitools;

import java.util.Map;

/**
 * Interface for classes that can update their configuration on the fly.
 * 
 */
public interface IUpdatableConfig {

    /**
     * Get the set of configuration option keys that this class supports. This must match the set of keys that the class will use
     *
     * @return the keys
     */
    public String[] getConfigKeys();

    /**
     * Update the configuration options.
     *
     * @param options the options to use
     */
    public void updateConfigOptions(Map<String, String> options);

}
