package kd.swc.hsas.formplugin.web.guide;

/**
 * @Description 核算-核算确认
 */
public class SingleCalTaskConfirmPlugin extends CalCalPersonFormPlugin {
 
}
