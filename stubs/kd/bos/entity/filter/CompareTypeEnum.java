// Stand-in for the host platform's enum of this name: compare operators of filter rows, by id
// (the ids are the operators as QFilter takes them).
package kd.bos.entity.filter;

public enum CompareTypeEnum {
    EQUAL("="), NOTEQUAL("!="), IN("in"), NOTIN("not in");

    private final String id;

    CompareTypeEnum(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
