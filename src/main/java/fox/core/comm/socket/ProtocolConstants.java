package fox.core.comm.socket;

/**
 * 通讯协议的各部件共同实现的标记接口
 */
public interface ProtocolConstants {
}
