// Stand-in for the host platform's class of this name: the internationalisation service: a user's formats.
package kd.bos.inte.api;

public interface IInteService {
    String getDateFormat(long userId);
}
