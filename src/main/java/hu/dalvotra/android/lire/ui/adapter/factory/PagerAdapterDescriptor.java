/*
 * Holds a PagerAdapterFactory.PagerType, fixed at construction, and a user id that stays null
 * until setUserId; setUserId returns the descriptor itself, so calls can be chained.
 */
package hu.dalvotra.android.lire.ui.adapter.factory;

public class PagerAdapterDescriptor {
    private Integer userId;
    private PagerAdapterFactory.PagerType type;

    public PagerAdapterDescriptor(PagerAdapterFactory.PagerType type) {
        this.type = type;
    }

    public Integer getUserId() {
        return userId;
    }

    public PagerAdapterDescriptor setUserId(Integer userId) {
        this.userId = userId;
        return this;
    }

    public PagerAdapterFactory.PagerType getType() {
        return type;
    }
}
