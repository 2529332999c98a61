// Stand-in for the host platform's class of this name: the base of form views, holding the client proxy.
package kd.bos.form;

public abstract class AbstractFormView {
    public abstract IClientViewProxy getClientProxy();
}
