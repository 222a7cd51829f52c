package unnamed;

public class BasicSprite extends KeyMapping {

}
