package kd.swc.hsas.business.salaryresultlist.service;

/**
 * 核算结果模板服务
 */
public class HSASCalResultTplService {
}
