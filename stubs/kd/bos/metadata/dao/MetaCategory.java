// Stand-in for the host platform's class of this name: the kinds of metadata kept.
package kd.bos.metadata.dao;

public enum MetaCategory {
    Entity, Form
}
