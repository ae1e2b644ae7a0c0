/*
 * Contract for screens that can reload their content on request through doRetrieve.
 */
package cn.elvalia.weiboc.ui.base;

public interface Refreshable  {
    public void doRetrieve();
    
}
